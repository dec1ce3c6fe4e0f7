/*
 * Smoke tests: sign in with the relay's pairing code, see the conversation list, send a typed
 * reply through the review dialog, and have an empty reply refused before anything reaches the
 * relay.
 */
package com.evlenix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

/** The start: sign in with the stand-in's pairing code, list the conversations, send a typed reply. */
public class StartTest extends AppTest {
    @Test public void signsInAndShowsTheList() throws Exception {
        signIn();
        // Prints the signed-in screen to the test output.
        System.out.println("---- screen ----\n" + screen());
        assertTrue(screen().contains("张女士"));
        assertTrue(screen().contains("电脑在线"));
    }

    @Test public void sendsTypedTextThroughTheReviewDialog() throws Exception {
        signIn();
        openConversation("张女士");
        a.reply.setText("您好，这就为您安排");
        click("发送");
        assertTrue(message().contains("您好，这就为您安排"));
        confirm();
        waitFor("the receipt", () -> !a.pending().has("id") && a.chatStatus.getText().toString().contains("已发送"));
        JSONArray messages = held("c1").getJSONArray("messages");
        assertEquals("您好，这就为您安排", messages.getJSONObject(messages.length() - 1).getString("text"));
    }

    @Test public void emptyReplyAlertsAndSendsNothing() throws Exception {
        signIn();
        openConversation("张女士");
        click("发送");
        assertEquals("请填写回复内容", message());
        // The relay still holds its 2 seeded messages at revision 1, proving nothing was sent.
        assertEquals(2, held("c1").getJSONArray("messages").length());
        assertEquals("1", held("c1").getString("revision"));
    }
}
