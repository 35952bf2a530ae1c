/*
 * Checks the contact plugin's "list" and "permission" methods through the host's channel, against
 * four contacts inserted before each test, one of them without a number. The list helper flattens
 * each reply into a single "name:phone,phone" string, so most cases come down to one string
 * comparison. The permission tests cover the granted path and a pending request answered through
 * the host.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import example.HostTestBase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WiseContactPluginTest extends HostTestBase {
    private static final String CHANNEL = "wise_contact_plugin";

    @Before
    public void putContacts() {
        // Runs after HostTestBase.startHost, whose resolver already reaches the contacts provider.
        // The fourth contact has a null number, which the includeEmptyNumber cases rely on.
        put("홍길동", "010-1234-5678");
        put("김철수", "+82 10-9876-5432");
        put("박사무실", "02-123-4567");
        put("빈번호", null);
    }

    private void put(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        resolver.insert(Phone.CONTENT_URI, values);
    }

    /** "name:phone,phone" per contact, in reply order. */
    @SuppressWarnings("unchecked")
    private String list(Object arguments) {
        List<String> names = new ArrayList<>();
        // The reply is a list of maps, each with a name and a list of phones. A contact with no
        // phones comes out as "name:" with nothing after the colon.
        for (Map<String, Object> contact : (List<Map<String, Object>>) call(CHANNEL, "list", arguments).value) {
            names.add(contact.get("name") + ":" + String.join(",", (List<String>) contact.get("phones")));
        }
        return String.join(" ", names);
    }

    @Test
    public void listGivesContactsSortedByNameWithPlainNumbers() {
        // Expects the contacts sorted by name and every number reduced to its digits, so "+82
        // 10-9876-5432" becomes "821098765432". The contact without a number stays in with an
        // empty phone list.
        assertEquals("김철수:821098765432 박사무실:021234567 빈번호: 홍길동:01012345678", list(null));
    }

    @Test
    public void permissionIsTrueAtOnceWhenGranted() {
        grant(Manifest.permission.READ_CONTACTS);
        assertEquals(true, call(CHANNEL, "permission", null).value);
    }

    @Test
    public void keywordMatchesHangulInitialsSyllablesInOrderOrANumber() {
        // Expects initials given in order and a run of syllables to match, initials out of order
        // or without a match to give an empty list, and a run of digits to match a stored number.
        assertEquals("홍길동:01012345678", list(args("keyword", "ㅎㄱ")));
        assertEquals("홍길동:01012345678", list(args("keyword", "길동")));
        assertEquals("", list(args("keyword", "ㄱㅎ")));
        assertEquals("", list(args("keyword", "ㅈㅈ")));
        assertEquals("김철수:821098765432", list(args("keyword", "9876")));
    }

    @Test
    public void numberFiltersAndNormalising() {
        // includeEmptyNumber false drops the contact without a number. onlyCellPhone empties the
        // landline's phone list but keeps the contact. normalizeCellPhone turns the "82 10" form
        // into "010".
        assertEquals("김철수:821098765432 박사무실:021234567 홍길동:01012345678",
                list(args("includeEmptyNumber", false)));
        assertEquals("김철수:821098765432 박사무실: 빈번호: 홍길동:01012345678", list(args("onlyCellPhone", true)));
        assertEquals("김철수:01098765432 박사무실:021234567 빈번호: 홍길동:01012345678",
                list(args("normalizeCellPhone", true)));
        // Arguments of the wrong types are ignored, so the result equals the call with no
        // arguments.
        assertEquals(list(null), list(args("keyword", 5, "includeEmptyNumber", "no")));
    }

    @Test
    public void permissionIsAnsweredByTheRequestResult() {
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // Each round rebuilds the host, so every request goes to an activity whose permission
            // listener has not answered yet.
            startHost();
            AtomicReference<Reply> reply = send(CHANNEL, "permission", null);
            // Nothing is granted, so the reply must still be pending after 50 ms of pumping, until
            // the request result is passed on with code 6789.
            await(() -> false, 50);
            assertNull(reply.get());
            assertEquals(6789, shadowOf(host).getLastRequestedPermission().requestCode);
            host.onRequestPermissionsResult(6789, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, reply.get().value);
        }
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method is expected to answer notImplemented.
        assertTrue(call(CHANNEL, "delete", null).notImplemented);
    }
}
