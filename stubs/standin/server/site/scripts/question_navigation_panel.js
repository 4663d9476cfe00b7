/*
 * Stand-in file served by the assessment stand-in (stubs/standin/server): OfflineTestActivity
 * injects it into offline_assessment.html when the question numbers panel is on. It asks the app
 * to show the panel and answers the app's calls to go to a question.
 */
(function () {
    var QuavoRa = window.QuavoRa = window.QuavoRa || {};
    var client = QuavoRa.client = QuavoRa.client || {};
    function bridge(method) {
        return window.app && typeof window.app[method] === 'function';
    }
    QuavoRa.panel = {
        render: function (perSectionQuestionNumbers) {
            if (bridge('RenderQuestionNumbersPanel')) {
                app.RenderQuestionNumbersPanel(perSectionQuestionNumbers, 5, true);
            }
        },
        answered: function (questionId) {
            if (bridge('SetQuestionsAnswered')) {
                app.SetQuestionsAnswered([questionId], true);
            }
        }
    };
    // index -1 is the back key: 0 tells the app the first question is showing, -1 that the page
    // cannot go there.
    client.GotoQuestion = function (index) {
        var page = QuavoRa.page;
        if (!page) {
            return -1;
        }
        if (index < 0) {
            return page.currentIndex() === 0 ? 0 : page.show(page.currentIndex() - 1);
        }
        return page.show(index);
    };
})();
