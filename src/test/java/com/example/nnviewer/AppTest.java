package com.example.nnviewer;

import org.junit.After;

/** Base of the app tests: the app under test, the PC stand-in when a test needs one. */
abstract class AppTest {
    App app;
    StandIn pc;

    @After
    public void tearDown() {
        if (app != null) app.close();
        if (pc != null) pc.close();
    }

    /** Starts the stand-in with the options, then the app, and logs in to it. */
    void connect(String... options) throws Exception {
        pc = new StandIn(options);
        app = new App();
        app.connect(pc.port, "");
        App.until("login", 10000, () -> app.log().contains("登录成功") || app.log().startsWith("开始接收:"));
    }

    void takeControl() {
        app.click(R.id.btctrl);
        App.until("control", 10000, () -> MainActivity.m_bctrl);
        App.until("control at the pc", 10000, () -> pc.printed("control asked"));
    }
}
