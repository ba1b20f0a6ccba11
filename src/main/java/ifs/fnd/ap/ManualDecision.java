package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.service.ReauthenticationRequest;
import ifs.fnd.service.ReauthenticationResponse;

/**
 * This class holds the informations which will be sent with an
 * exception while a client asks for manual decisions.
 */
public final class ManualDecision
{
   /**
    * Question type of this decision
    */
   private ManualDecisionQuestionType questionType;
   /**
    * Default answer for this decision, used
    * by web client and in case of timeout
    * in the java client
    */
   private ManualDecisionAnswer defaultAnswer;
   /**
    * Answer to use in case of cancel, which is
    * happen in web client if the window is simple
    * closed.
    **/
   private ManualDecisionAnswer cancelAnswer;
   /**
    * Current answer
    */
   private ManualDecisionAnswer answer;
   /**
    * This message will show on the decision dialog
    * so this one has to be understandable for the
    * client user.
    */
   private String message;
   /**
    * This is the decision key which should be unique per session.
    * The client library and the framework uses this key to decide
    * if this manual decision is the same or not for different
    * calls. (The decision id could be always different during
    * the same session, so we can't use that to reject the creation
    * of the second decision for a single call).
    */
   private String decisionKey;
   /**
    * The decision id is a globally generated unique id, which can
    * be used by the framework to decide if the same answer is
    * for this call or not.
    **/
   private String decisionId;
   /**
    * Both travel together inside the PARAM buffer of the formatted item.
    */
   private ReauthenticationRequest request;
   private ReauthenticationResponse response;

   //==========================================================
   // Construction
   //==========================================================
   ManualDecision()
   {
   }

   /**
    * Every field goes through its setter. A null answer later breaks isAnswered and formatToItem.
    */
   ManualDecision(final ManualDecisionQuestionType questionType,
                  final ManualDecisionAnswer defaultAnswer,
                  final ManualDecisionAnswer cancelAnswer,
                  final ManualDecisionAnswer answer,
                  final String message,
                  final String decisionKey, //WHICH ACTION -> Operation name on the client side
                  final String decisionId //Used by the core to identify the manual decision object
                 )
   {
      setQuestionType(questionType);
      setDefaultAnswer(defaultAnswer);
      setCancelAnswer(cancelAnswer);
      setAnswer(answer);
      setMessage(message);
      setDecisionKey(decisionKey);
      setDecisionId(decisionId);
   }

   //==========================================================
   // Methods for internal use
   //==========================================================

   /**
    * Prepare an ItemBuffer object which will be sent to the
    * server..
    * (Don't calll if user didn't set answer yet)
    */
   Item formatToItem()
   {
      // questionType, answer, defaultAnswer and cancelAnswer must all be non-null, because each is
      // converted with toString.
      final Buffer decBuf = new StandardBuffer();
      //Message will show this to the enduser
      decBuf.addItem("MESSAGE", message);
      //Question type, to decide which answer is allowed
      decBuf.addItem("QUESTION", questionType.toString());
      //Answer has to be one of the possible ones (DEFAULT,YES,NO,CANCEL)
      decBuf.addItem("ANSWER", answer.toString());
      decBuf.addItem("DEFAULT_ANSWER", defaultAnswer.toString());
      //Cancel answer is the answer which should be used if the user simply
      //closes the dialog, the client side can't send the request until the
      //user sets an answer, but the server check the routine security of
      //every security check, so there will always a server side answer, if
      //the client didn't want to give one. Convertation will (should) work
      //on the server side with the cancel answer. Cancel answers could be
      //for example: user 'condition_code_manual' if there is an attempt to
      //change the code of a CANCELLED state.
      decBuf.addItem("CANCEL_ANSWER", cancelAnswer.toString());

      // Request and response are saved into one shared PARAM buffer. It is added only if at least
      // one of them is set.
      if (request != null || response != null)
      {
         final Buffer param = new StandardBuffer();
         if (request != null)
            request.save(param);
         if (response != null)
            response.save(param);
         decBuf.addItem("PARAM", param);
      }

      // The item name is the id and key joined by '^'. For example, id "A1" and key "Op" give
      // "A1^Op".
      return new Item(decisionId + '^' + decisionKey, decBuf);
   }

   /**
    * A null item leaves this object unchanged.
    */
   void parseItem(final Item itm)
   {
      if (itm != null)
      {
         // Splits at the last '^', so the id may contain '^' but the key may not. A name without
         // '^' makes substring throw.
         final int pos = itm.getName().lastIndexOf('^');
         decisionId = itm.getName().substring(0, pos);
         decisionKey = itm.getName().substring(pos + 1);

         Item item;
         final Buffer decBuf = itm.getBuffer();
         if (decBuf != null)
         {
            // A missing or null ANSWER gives NO_ANSWER. The other fields keep their previous
            // values when their item is absent.
            item = decBuf.findItem("ANSWER");
            if (item != null && item.getString() != null)
               answer = ManualDecisionAnswer.getAnswer(item.getString());
            else
               answer = ManualDecisionAnswer.NO_ANSWER;
            if ((item = decBuf.findItem("QUESTION")) != null)
               questionType = ManualDecisionQuestionType.getQuestionType(item.getString());
            if ((item = decBuf.findItem("DEFAULT_ANSWER")) != null)
               defaultAnswer = ManualDecisionAnswer.getAnswer(item.getString());
            if ((item = decBuf.findItem("CANCEL_ANSWER")) != null)
               cancelAnswer = ManualDecisionAnswer.getAnswer(item.getString());
            if ((item = decBuf.findItem("MESSAGE")) != null)
               message = item.getString();

            // When PARAM exists, both a request and a response are created and loaded from the
            // same buffer, even if only one was saved.
            if ((item = decBuf.findItem("PARAM")) != null)
            {
               final Buffer param = item.getBuffer();
               request = new ReauthenticationRequest();
               request.load(param);
               response = new ReauthenticationResponse();
               response.load(param);
            }
         }
      }
   }


   //==========================================================
   // Methods for library users
   //==========================================================

   /**
    * If this method returns true the client should add this
    * object to the next service interface method call.
    */
   public boolean isAnswered()
   {
      // answer must be set, either by the constructor, parseItem or setAnswer.
      return !answer.equals(ManualDecisionAnswer.NO_ANSWER);
   }

   /**
    * Returns with the type of the question.
    */
   public ManualDecisionQuestionType getQuestionType()
   {
      return questionType;
   }
   void setQuestionType(final ManualDecisionQuestionType type)
   {
      questionType = type;
   }

   /**
    * Returns with the recommended answer for the question(s),
    * the server side decision was made.
    */
   public ManualDecisionAnswer getDefaultAnswer()
   {
      return defaultAnswer;
   }

   void setDefaultAnswer(final ManualDecisionAnswer ans)
   {
      defaultAnswer = ans;
   }

   /**
    * Returns with default cancel answer, in case of the client user
    * press the cancel button in the dialog.
    */
   public ManualDecisionAnswer getCancelAnswer()
   {
      return cancelAnswer;
   }

   void setCancelAnswer(final ManualDecisionAnswer ans)
   {
      cancelAnswer = ans;
   }

   /**
    * Returns with the current answer from the client user till the
    * creation of the object means NOT ANSWERED question.
    * If this answer is ANSWERED, it has to be set on the server side
    * with the method setAnswer(). ( This is only important if there
    * are more than one ManualDecision exceptions as an answer for a
    * client call).
    */
   public ManualDecisionAnswer getAnswer()
   {
      return answer;
   }

   /**
    * Callers set this before sending the decision back. A value other than NO_ANSWER makes
    * isAnswered true.
    */
   public void setAnswer(final ManualDecisionAnswer ans)
   {
      answer = ans;
   }

   /**
    * Returns with the message from the server for the user (the task
    * is called)
    */
   public String getMessage()
   {
      return message;
   }
   void setMessage(final String msg)
   {
      message = msg;
   }

   /**
    * Returns with the decision key which is very important on the server
    * for the RoutineDecision handling.
    * ( This is only important if there are more than one ManualDecision
    * exceptions as an answer for a client call).
    */
   public String getDecisionKey()
   {
      return decisionKey;
   }

   public void setDecisionKey(final String key)
   {
      decisionKey = key;
   }

   /**
    * Returns with the unique global decision id, which is very important
    * on the server to be able to identify the ManualDecision object.
    */
   public String getDecisionId()
   {
      return decisionId;
   }
   void setDecisionId(final String id)
   {
      decisionId = id;
   }

   public void setReauthenticationRequest(final ReauthenticationRequest request)
   {
      this.request = request;
   }

   public ReauthenticationRequest getReauthenticationRequest()
   {
      return request;
   }

   public void setReauthenticationResponse(final ReauthenticationResponse response)
   {
      this.response = response;
   }

   public ReauthenticationResponse getReauthenticationResponse()
   {
      return response;
   }

   /**
    * Returns with a string representation of this object
    * (for debug purpose)
    */
   public String toString()
   {
      final StringBuilder result = new StringBuilder("Type: ");
      result.append(questionType);
      result.append(", Default Ans: ");
      result.append(defaultAnswer);
      result.append(", Cancel Ans: ");
      result.append(cancelAnswer);
      result.append(", Ans: ");
      result.append(answer);
      result.append(", Message: ");
      result.append(message);
      result.append(", Decision Id: ");
      result.append(decisionId);
      result.append(", Decision Key: ");
      result.append(decisionKey);
      return result.toString();
   }
}
