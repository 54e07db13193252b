/*
 * Returns the phone's address-book phone entries to the web layer as a list of name and number
 * objects. read first requires the contacts permission to be granted already, then reads every
 * phone data row through one cursor. For each row it keeps the normalized number, or else the
 * number as entered, and skips rows that have neither. The list is capped at MAX_ENTRIES and
 * resolved under entries, and any failure while querying rejects the call.
 */
package ist.enigma.app;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Reads name and phone number pairs from the phone's address book. The normalized
 * number is preferred; the number as entered is the fallback.
 *
 * Needs READ_CONTACTS (alias "contacts") to be granted already.
 */
@CapacitorPlugin(
    name = "PhoneBook",
    permissions = {
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class PhoneBookPlugin extends Plugin {

    // This is the upper bound on returned entries. Rows skipped for having no number do not count
    // toward it.
    private static final int MAX_ENTRIES = 20000;

    @PluginMethod
    public void read(PluginCall call) {
        // This method does not request the permission itself; without it the call is rejected with
        // the code denied.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("The contacts permission was not granted.", "denied");
            return;
        }

        JSArray entries = new JSArray();
        ContentResolver cr = getContext().getContentResolver();
        String[] projection = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        };
        // try-with-resources closes the cursor on every exit, including the reject path below.
        try (Cursor cursor = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null
        )) {
            if (cursor != null) {
                int nameCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int normCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                // Reading continues until the cursor runs out or 20000 entries have been
                // collected.
                while (cursor.moveToNext() && entries.length() < MAX_ENTRIES) {
                    // A column index of -1 means the provider lacks that column, and it is treated
                    // like an empty value.
                    String number = normCol >= 0 ? cursor.getString(normCol) : null;
                    if (number == null || number.isEmpty()) {
                        number = numberCol >= 0 ? cursor.getString(numberCol) : null;
                    }
                    if (number == null || number.isEmpty()) continue;
                    // A missing display name is sent as an empty string, so every entry has both
                    // fields.
                    String name = nameCol >= 0 ? cursor.getString(nameCol) : null;
                    JSObject e = new JSObject();
                    e.put("name", name == null ? "" : name);
                    e.put("number", number);
                    entries.put(e);
                }
            }
        } catch (Throwable e) {
            // Any throwable during the query or the reading turns into a rejection, and entries
            // gathered so far are discarded.
            call.reject("The contacts could not be read.");
            return;
        }

        JSObject res = new JSObject();
        res.put("entries", entries);
        call.resolve(res);
    }
}
