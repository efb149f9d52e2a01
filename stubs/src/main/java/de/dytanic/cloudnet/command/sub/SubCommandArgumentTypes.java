// Stand-in for the CloudNet v3 argument types.
package de.dytanic.cloudnet.command.sub;

import java.util.Arrays;
import java.util.function.Predicate;

public final class SubCommandArgumentTypes {

    private SubCommandArgumentTypes() {
    }

    public static QuestionAnswerType<String> anyStringIgnoreCase(String... allowed) {
        return new QuestionAnswerType<>(null, null, input -> Arrays.stream(allowed).anyMatch(input::equalsIgnoreCase));
    }

    public static QuestionAnswerType<String> exactStringIgnoreCase(String allowed) {
        return anyStringIgnoreCase(allowed);
    }

    public static QuestionAnswerType<String> dynamicString(String key, String invalidMessage, Predicate<String> predicate) {
        return new QuestionAnswerType<>(key, invalidMessage, predicate);
    }
}
