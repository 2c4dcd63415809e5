package com.drabetec.common.util;

import java.security.SecureRandom;

public class RandomGUID {

    private static final SecureRandom random = new SecureRandom();

    /**
     * A random int from 0 to Integer.MAX_VALUE - 1. It is never negative, so Math.abs of it stays
     * non-negative too.
     */
    public static int getRandomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }
}
