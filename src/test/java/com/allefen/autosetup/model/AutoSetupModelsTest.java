/*
 * Checks that the two auto-setup models turn into Gson JSON under lowercase keys and read back
 * from that JSON. Each test serializes a model, parses the text into a JsonObject so single keys
 * can be checked, and then deserializes that same object and compares getters. A renamed key
 * therefore fails on both the way out and the way back.
 */
package com.allefen.autosetup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class AutoSetupModelsTest {

    private final Gson gson = new Gson();

    @Test
    public void codesetGoesToJsonAndBackUnderItsKeys() {
        AutoSetupCodeset codeset = new AutoSetupCodeset("LG", "LG Electronics", "OLED55", "living room TV", 1, "c-17",
                "IR", new AutoSetupProvider("p-1", "Cable Co"), "/remotes/17", "127.0.0.9", "8080", "ssdp");
        // Parsing the Gson text into a tree lets the test check key names directly; the provider
        // is nested as its own object under serviceprovider.
        JsonObject json = JsonParser.parseString(gson.toJson(codeset)).getAsJsonObject();
        assertEquals("OLED55", json.get("modelname").getAsString());
        assertEquals(1, json.get("devicetype").getAsInt());
        assertEquals("c-17", json.get("controlid").getAsString());
        assertEquals("IR", json.get("controltype").getAsString());
        assertEquals("Cable Co", json.getAsJsonObject("serviceprovider").get("name").getAsString());
        assertEquals("/remotes/17", json.get("remotecontrolpath").getAsString());

        // Deserializing the parsed tree rather than the text checks that the same keys are
        // accepted on the way in, including the nested provider.
        AutoSetupCodeset back = gson.fromJson(json, AutoSetupCodeset.class);
        assertEquals("c-17", back.getCodesetId());
        assertEquals("p-1", back.getProvider().getId());
        assertEquals("ssdp", back.getSource());
    }

    @Test
    public void dataLeavesItsTransientFieldsOut() {
        AutoSetupData data = new AutoSetupData("Sony", "KD-55", "TV", "Den TV", "127.0.0.9", "80",
                "M-1", "S-2", "uuid:3", "C-4", "cat", "mid", "hw", "http://maker.example", "http://model.example", "pnpx");
        data.setTxtRecord("txt=1");
        JsonObject json = JsonParser.parseString(gson.toJson(data)).getAsJsonObject();
        assertEquals("KD-55", json.get("modelname").getAsString());
        assertEquals("txt=1", json.get("txtrecord").getAsString());
        // The model number, serial number and udn are absent from the JSON under these names, so
        // the round trip below has nothing to restore them from and their getters return null.
        assertFalse(json.has("modelNumber") || json.has("serialNumber") || json.has("udn"));

        AutoSetupData back = gson.fromJson(json, AutoSetupData.class);
        assertEquals("Den TV", back.getFriendlyName());
        assertEquals("80", back.getPort());
        assertNull(back.getModelNumber());
        assertNull(back.getSerialNumber());
    }
}
