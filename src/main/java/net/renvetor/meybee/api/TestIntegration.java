package net.renvetor.meybee.api;

public class TestIntegration {

    /**
     * True when JUnit is on the class path, that is when tests run.
     */
    public static boolean junitIsActive() {
        try {
            Class.forName("org.junit.jupiter.api.Test");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }
}
