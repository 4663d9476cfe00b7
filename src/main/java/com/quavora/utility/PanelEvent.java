/*
 * Events concerning the question panel, each with a one-byte code from 1 to 14 and a script
 * function name. getJsFunctionCall joins that name to a fixed namespace prefix.
 */
package com.quavora.utility;

public enum PanelEvent {

    QuestionNumbersPanelRendered(1, "OnQuestionNumbersPanelRendered"),
    QuestionButtonEnabled(2, "OnQuestionButtonEnabled"),
    OrientationSet(3, "OnOrientationSet"),
    ConfigurationSet(4, "OnConfigurationSet"),
    PanelColumnCountChanged(5, "OnPanelColumnCountChanged"),
    MarkedForReview(6, "OnMarkedForReview"),
    CrossVisibilitySet(7, "OnCrossVisibilitySet"),
    QuestionNumbersPanelShown(8, "OnQuestionNumbersPanelShown"),
    QuestionNumbersPanelPinned(9, "OnQuestionNumbersPanelPinned"),
    MarkedForReviewSelected(10, "OnMarkedForReviewSelected"),
    RequestActivityClose(11, "OnRequestActivityClose"),
    MarkedAnswered(12, "OnQuestionAnsweredMarked"),
    MarkedVisited(13, "OnMarkedVisited"),
    QuestionButtonReset(14, "OnQuestionButtonReset");

    /**
     * Codes 1 to 14 fit in a byte, so the narrowing cast in the constructor loses nothing.
     */
    final byte value;

    final String jsFunctionName;

    PanelEvent(int value, String jsFunctionName) {
        this.value = (byte) value;
        this.jsFunctionName = jsFunctionName;
    }

    /**
     * The name need not match the constant: MarkedAnswered yields the prefix followed by
     * OnQuestionAnsweredMarked.
     */
    public String getJsFunctionCall() {
        return String.format("QuavoRa.client.%s", jsFunctionName);
    }

}
