/*
 * Calls the private static WebAPICommunicator.processEvvizoStepResponse through reflection with a
 * JSON answer and a state string. It checks which EvvizoStep class comes back and which state that
 * step carries. It also checks that a question with no type throws InterpretException. Each case
 * in the first test puts two keys side by side, so that together they fix the order in which keys
 * are tried.
 */
package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.evvizo.jingitcore.model.engagement.CompletionStep;
import com.evvizo.jingitcore.model.engagement.EvvizoStep;
import com.evvizo.jingitcore.model.engagement.ImageStep;
import com.evvizo.jingitcore.model.engagement.QuestionStep;
import com.evvizo.jingitcore.model.engagement.ScanStep;
import com.evvizo.jingitcore.model.engagement.VideoStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** The class of a next step is picked from the answer's keys, first match winning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NextStepAnswerTest {

    /**
     * getDeclaredMethod looks the method up by name and exact (String, String) parameters, and
     * setAccessible lets the test call it although it is private. Method.invoke wraps anything the
     * method throws in InvocationTargetException. Rethrowing the cause lets tests catch
     * InterpretException directly.
     */
    private static EvvizoStep step(final String answer, final String state) throws Exception {
        final Method interpret = WebAPICommunicator.class.getDeclaredMethod("processEvvizoStepResponse",
                String.class, String.class);
        interpret.setAccessible(true);
        try {
            return (EvvizoStep) interpret.invoke(null, answer, state);
        } catch (final InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void keysPickTheStepClassInOrder() throws Exception {
        final String question = "\"question\":{\"type\":\"CHOICE\",\"answers\":[]}";
        // "video" wins even over a complete CHOICE question in the same answer.
        assertSame(VideoStep.class, step("{\"video\":{}," + question + "}", null).getClass());
        // A question wins over "paymentConfirmation", although the question comes first in the
        // text here.
        assertSame(QuestionStep.class, step("{" + question + ",\"paymentConfirmation\":{}}", null).getClass());
        // A SCAN question gives ScanStep and needs no answers array.
        assertSame(ScanStep.class, step("{\"question\":{\"type\":\"SCAN\"}}", null).getClass());
        // "paymentConfirmation" wins over "slide".
        assertSame(CompletionStep.class, step("{\"paymentConfirmation\":{},\"slide\":{}}", null).getClass());
        assertSame(ImageStep.class, step("{\"slide\":{}}", null).getClass());
        // With none of the recognised keys present, the plain base class is returned.
        assertSame(EvvizoStep.class, step("{\"nextStep\":{\"httpMethod\":\"GET\"}}", null).getClass());
    }

    @Test
    public void theServersStateWinsOverTheOneSent() throws Exception {
        // With no "state" key in the answer, the step keeps the state that was passed in.
        assertEquals("sent", step("{\"slide\":{}}", "sent").state);
        // A "state" key in the answer replaces the one that was passed in.
        assertEquals("server", step("{\"slide\":{},\"state\":\"server\"}", "sent").state);
    }

    @Test
    public void questionWithoutTypeIsNotRecognized() throws Exception {
        try {
            // A "question" object without "type" is rejected with InterpretException rather than
            // mapped to any step class.
            step("{\"question\":{\"questionText\":\"?\"}}", null);
            fail("a question needs its type");
        } catch (final InterpretException expected) {
            // the future then fails with RESULT_NOT_RECOGNIZED
        }
    }
}
