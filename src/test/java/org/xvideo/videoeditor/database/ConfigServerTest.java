package org.xvideo.videoeditor.database;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ConfigServerTest {

    @After
    public void tearDown() {
        System.clearProperty("starmagic.server");
    }

    @Test
    public void theServerAddressComesFromTheSystemProperty() {
        assertEquals("http://127.0.0.1:8090", ConfigServer.getZoneUrl());
        System.setProperty("starmagic.server", "http://127.0.0.1:4567");
        assertEquals("http://127.0.0.1:4567", ConfigServer.getZoneUrl());
        assertEquals("http://127.0.0.1:4567/api/material?method=getMaterialList",
                ConfigServer.getMaterialUrl() + "getMaterialList");
        assertEquals("http://127.0.0.1:4567/files/", ConfigServer.getZoneFileUrl());
    }
}
