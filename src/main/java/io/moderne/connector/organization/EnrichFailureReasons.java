package io.moderne.connector.organization;

/**
 * Formats an enrichment failure for the {@code enrichFailedReason} column and the gateway.
 */
final class EnrichFailureReasons {
    static final int MAX_LENGTH = 500;

    private EnrichFailureReasons() {
    }

    /**
     * {@code "<phase>: <ExceptionSimpleName>: <message>"}, followed by
     * {@code "; caused by <RootCauseSimpleName>: <message>"} when the exception has a cause. Line
     * breaks become spaces and the result is cut to {@link #MAX_LENGTH} characters. Never null.
     */
    static String format(String phase, Throwable e) {
        StringBuilder reason = new StringBuilder(String.valueOf(phase)).append(": ").append(describe(e));
        Throwable root = e;
        // Bounded, in case a cause chain loops.
        for (int depth = 0; depth < 32 && root.getCause() != null && root.getCause() != root; depth++) {
            root = root.getCause();
        }
        if (root != e) {
            reason.append("; caused by ").append(describe(root));
        }
        String oneLine = reason.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ").strip();
        return oneLine.length() <= MAX_LENGTH ? oneLine : oneLine.substring(0, MAX_LENGTH - 3) + "...";
    }

    private static String describe(Throwable t) {
        String name = t.getClass().getSimpleName().isEmpty() ? t.getClass().getName() : t.getClass().getSimpleName();
        String message = t.getMessage();
        return message == null || message.isBlank() ? name : name + ": " + message;
    }
}
