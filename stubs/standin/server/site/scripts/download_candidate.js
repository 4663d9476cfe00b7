/*
 * Stand-in file served by the assessment stand-in (stubs/standin/server): DownloadCandidateActivity
 * injects it into the assessment page that "assessmentlink" opens. It hands the app, through its
 * "app" bridge, what the page carries in its "assessment-data" block.
 */
(function () {
    var block = document.getElementById('assessment-data');
    var status = document.getElementById('status');
    if (!block || !window.app) {
        return;
    }
    function fail(message) {
        if (status) {
            status.textContent = message || 'The assessment could not be saved.';
        }
        app.assessmentOver(false);
    }
    var data = JSON.parse(block.textContent);
    var login = JSON.parse(app.setLoginDetails(data.passkey, data.email));
    if (login.r !== 1) {
        fail(login.msg);
        return;
    }
    // The candidate is registered with the details the app gives for it; a custom question gets
    // the app's answer, "mandatory" when the candidate is to give it on the device.
    var details = JSON.parse(app.getCandidateDetails(true));
    app.setCandidateDetails(details.name, details.email, details.mobile);
    (data.customQuestions || []).forEach(function (question, i) {
        app.setCustomAnswer(i + 1, app.getCustomAnswer(true, i + 1, false), true, question);
    });
    app.isModeAuto(data.testId, data.userId);
    var saved = JSON.parse(app.setAssessmentContent(JSON.stringify(data.questions), data.time, data.instructions,
            JSON.stringify(data.config), data.testId, data.userId));
    if (saved.r !== 1) {
        fail(saved.msg);
        return;
    }
    // The app saves the content and its images in the background; r stays -1 until it is done.
    var timer = setInterval(function () {
        var images = JSON.parse(app.areImagesLoaded());
        if (images.r !== -1) {
            clearInterval(timer);
            if (status) {
                status.textContent = images.r === 1 ? 'Assessment saved.' : images.msg;
            }
            app.assessmentOver(images.r === 1);
        }
    }, 500);
})();
