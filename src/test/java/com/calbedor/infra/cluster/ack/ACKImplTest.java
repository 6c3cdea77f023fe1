package com.calbedor.infra.cluster.ack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ACKImplTest
{
    /**
     * A bounded wait for an answer that never comes ends when its time is used up, also when the
     * time left comes out at exactly 0 ms (it used to wait forever then, as a node's session sync
     * did after a console restart).
     */
    @Test(timeout = 10000)
    public void boundedWaitEndsWithoutAnAnswer()
    {
        List expects = new ArrayList();
        expects.add(null);
        for (int i = 0; i < 20; i++)
        {
            assertFalse(new ACKImpl(expects).waitFor(0, 20));
        }
    }

    /**
     * Waiting for the first of two answers once one has come returns at once (it used to wait for
     * another answer, with no time limit for ever).
     */
    @Test(timeout = 10000)
    public void waitForFirstAnswerThatHasComeReturns()
    {
        List expects = new ArrayList();
        expects.add(null);
        expects.add(null);
        ACKImpl ack = new ACKImpl(expects);
        ack.result(new ACKImplResultImp(null));
        assertTrue(ack.waitFor(1, 0));
    }
}
