package com.prilevel.androidtools.constants;

/**
 * <h1>Constants</h1>
 *
 * This class contains constants used in the main flow of the application.
 */
public class Constants {
    /**
     * This inner class is responsible for generating sequential IDs at runtime.
     */
    public static class IdGenerator {
        /**
         * The first id handed out is 1.
         */
        private int id = 1;

        public int getId() {
            // Returns the current value, then increments it, giving 1, 2, 3 until reset.
            return id++;
        }

        public void reset() {
            id = 1;
        }
    }

    /* URL */
    public static final String URL_RE_CAPTCHA = "https://www.google.com/recaptcha/api/siteverify";


    /* Other */
    public static final String ANSWER_EVENT_CONTENT_TYPE = "Fragment";
    /**
     * One generator is shared across the whole application.
     */
    public static final IdGenerator ID_GENERATOR = new IdGenerator();

}
