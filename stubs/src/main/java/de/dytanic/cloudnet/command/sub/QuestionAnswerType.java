// Stand-in for the CloudNet v3 argument type: a key, a check and the message for an input it refuses.
package de.dytanic.cloudnet.command.sub;

import java.util.function.Predicate;

public class QuestionAnswerType<T> {

    private final String key;
    private final String invalidMessage;
    private final Predicate<String> predicate;

    public QuestionAnswerType(String key, String invalidMessage, Predicate<String> predicate) {
        this.key = key;
        this.invalidMessage = invalidMessage;
        this.predicate = predicate;
    }

    public String getKey() {
        return this.key;
    }

    public String getInvalidMessage() {
        return this.invalidMessage;
    }

    public boolean isValidInput(String input) {
        return this.predicate.test(input);
    }
}
