/*
 * Checks model rules outside any screen: age from a MM/dd/yyyy birthday, the mapping of gender
 * words, ChatMessage equality, and the local tables for messages, conversations and matches.
 * birthday builds dates relative to today, so the age checks hold on whatever day they run.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.chat.model.DBOpenHelper;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserMatch;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules that the jobs rest on: ages and genders, message identity, the local tables. */
public class ModelRulesTest extends AppTest {

    /**
     * Goes back yearsAgo years, then moves by daysFromToday days, and formats the result as
     * MM/dd/yyyy.
     */
    private static String birthday(int yearsAgo, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -yearsAgo);
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return new SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
    }

    @Test
    public void ageCountsOnlyPassedBirthdaysAndGenderMapsFacebooksWords() {
        UserDetails user = ParseObject.create(UserDetails.class);
        // Thirty years back and one day earlier means the thirtieth birthday has passed, giving
        // 30; one day later it has not, giving 29; an unparseable string gives 0.
        user.setBirthday(birthday(30, -1));
        assertEquals(30, user.getAge());
        user.setBirthday(birthday(30, 1));
        assertEquals(29, user.getAge());
        user.setBirthday("not a date");
        assertEquals(0, user.getAge());

        // Both the upper-case and the lower-case English words map to the app's gender words.
        user.setGender("MALE");
        assertEquals("Homem", user.getGender());
        user.setGender("female");
        assertEquals("Mulher", user.getGender());
        // A new object has no isvip field.
        assertFalse(user.hasIsVip());
    }

    @Test
    public void aMessageEqualsItsCopyFromTheChannelOnly() {
        // The copy differs by 123 ms within the same second and is equal; later is in the next
        // second and differs, as does type 4; type 1 counts as a photo.
        Date sent = new Date(1700000000123L);
        ChatMessage message = new ChatMessage("a", "", "oi", 1);
        message.setDate(sent);
        ChatMessage copy = new ChatMessage("a", "", "oi", 1);
        copy.setDate(new Date(1700000000000L));
        assertEquals(message, copy);
        assertTrue(message.isPhoto());

        ChatMessage later = new ChatMessage("a", "", "oi", 1);
        later.setDate(new Date(1700000001000L));
        assertNotEquals(message, later);
        ChatMessage otherType = new ChatMessage("a", "", "oi", 4);
        otherType.setDate(sent);
        assertNotEquals(message, otherType);
    }

    @Test
    public void localTablesKeepOneConversationPerContactAndUpsertMatches() throws Exception {
        DBOpenHelper db = FlirtApplication.getOpenHelper();
        // Messages go bia to me, me to bia, then carla to me; saveMessage's second argument is the
        // other party, and each date is its text in seconds.
        for (String[] m : new String[][] {{"bia", "me", "1"}, {"me", "bia", "2"}, {"carla", "me", "3"}}) {
            ChatMessage message = new ChatMessage(m[0], m[1], m[2]);
            message.setDate(new Date(Long.parseLong(m[2]) * 1000));
            ChatMessageService.saveMessage(message, m[0].equals("me") ? m[1] : m[0]);
        }
        // Bia's two messages share one conversation; history lists the newest first, so carla at 3
        // s comes before bia at 2 s, whose last message is "2".
        assertEquals(List.of("1", "2"), db.getMessages("bia").stream().map(ChatMessage::getText).toList());
        assertEquals(List.of("carla", "bia"), db.getUserHistory().stream().map(t -> t.getUserId()).toList());
        assertEquals("2", db.getUserHistory().get(1).getLastMessage());

        UserMatch match = new UserMatch("bia");
        match.setupDao(RuntimeEnvironment.getApplication());
        // create is called again after setMatch(true), and the stored row must show the match, so
        // the second call updates the row.
        match.create();
        match.setMatch(true);
        match.create();
        assertTrue(AppDBOpenHelper.getMatchForId("bia").hasMatch());
    }
}
