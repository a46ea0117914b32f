package com.example.nnviewer;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    App app;
    StandIn pc;

    @After
    public void tearDown() {
        if (app != null) app.close();
        if (pc != null) pc.close();
    }

    @Test
    public void connectsLogsInAndShowsTheDesktop() throws Exception {
        pc = new StandIn();
        app = new App();
        app.connect(pc.port, "");
        try { App.until("login", 10000, () -> app.log().contains("登录成功")); } finally { System.err.println("LOG:" + app.log() + "\nPC:" + pc.lines + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
        App.until("screen", 10000, () -> MainActivity.m_bmpCap != null && MainActivity.m_bmpCap.getPixel(5, 5) != 0);
        System.out.println(app.log());
    }
}
