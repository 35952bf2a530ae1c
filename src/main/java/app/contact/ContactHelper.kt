/*
 * Reads phone rows from the device contacts provider and keeps those whose name fuzzily matches a
 * keyword or whose number contains it. checkContactsPermission is meant to run first; getContacts
 * queries the provider without checking the permission itself. fuzzyMatch uses HangulJamo to break
 * the name and keyword into letters before comparing them. Each kept row becomes a Contact, and
 * the list is returned in map form.
 */
package app.contact

import android.Manifest
import android.app.Activity
import android.content.Context
import android.provider.ContactsContract
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

object ContactHelper {
    fun checkContactsPermission(context: Context?): Boolean {
        if (context == null) return false
        listOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
        ).map {
            it == PermissionChecker.PERMISSION_GRANTED
        }.let { list ->
            if (list.contains(false)) {
                // The permission request does not block, so false is returned at once and the
                // caller has to check again after the user answers.
                ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.READ_CONTACTS), 6789)
                return false
            } else {
                return true
            }
        }

    }

    // Every keyword character must be found in the name's letter groups, each one right after the previous match.
    private fun fuzzyMatch(keyword: String, name: String): Boolean {
        if (keyword.isEmpty()) return true

        // Holds the letter-group index matched by each keyword character, in keyword order.
        val matchedIndices = mutableListOf<Int>()
        with(HangulJamo.instance) {
            val letters = name.toLowerCase().let(::decompose)
            keyword.toLowerCase().asIterable().map(::toConjoiningJamo).forEach {
                // Groups without k map to -1. The first character takes the earliest group that
                // contains it, and no later start is tried. Each later character accepts only the
                // group right after the last match, so a character with no acceptable group adds
                // nothing.
                k -> for (i in letters.mapIndexed { index, jamo -> if (jamo.contains(k)) index else -1 }) {
                    if ((matchedIndices.isEmpty() && i >= 0) || (matchedIndices.isNotEmpty() && matchedIndices.last() + 1 == i)) {
                        matchedIndices += i
                        break
                    }
                }
            }
        }

        // If the groups were a, x, b, then keyword "ab" matches a at 0 but needs b at 1, so the
        // size is 1 and the result is false.
        return matchedIndices.size == keyword.length
    }

    fun getContacts(context: Context?, keyword: String, all: Boolean, validOnly: Boolean, localFormat: Boolean): List<Map<String, Any>> {
        Log.d("clby", "ContactHelper.getList($keyword, $all, $validOnly, $localFormat)")

        if (context == null) return emptyList()

        val list = mutableListOf<Contact>()
        // Unless all is set, only rows flagged with a phone number are returned, sorted by display
        // name.
        val cursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                if (all) null else "${ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER}=?",
                if (all) null else arrayOf("1"),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC")

        // use closes the cursor even when a row throws.
        cursor?.use {
            while (it.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
                // A contact without a display name is listed under an empty name.
                val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) ?: ""
                val hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) == "1"
                val numbers = mutableSetOf<String>()

                val nameMatched = fuzzyMatch(keyword, name)
                if (hasPhoneNumber) {
                    val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    // The number is validated in its raw form, before any separators are removed.
                    val numberMatched =
                        "(^\\+?82[.-]?[)]?[ ]?1[0|1|6|7|8|9]?[.-]?|^\\(?01[0|1|6|7|8|9]\\)?[.-]?)?[1-9]\\d{2,3}[.-]?\\d{4,5}$"
                            .toRegex().matches(number)

                    // For example, "+82 10-1234-5678" becomes "821012345678", and with localFormat
                    // it becomes "01012345678".
                    number.replace("-","")
                            .replace("+","")
                            .replace(" ", "").let {
                                if (localFormat) {
                                    "^82".toRegex().replace(it, "0")
                                } else {
                                    it
                                }
                            }.let {
                                // The number is kept when validOnly is off or when it passed
                                // validation.
                                if ((numberMatched && validOnly) || !validOnly) {
                                    // The keyword is searched in the cleaned number, so a keyword
                                    // containing dashes or spaces never matches here.
                                    if (nameMatched || it.contains(keyword)) {
                                        numbers += it
                                    }
                                }
                            }
                }

                Log.d("clby", "Contact #$id $name $numbers")

                // When all is set, a row without numbers still appears if the keyword is empty or
                // the name matched.
                if (numbers.isNotEmpty() || (keyword.isEmpty() || nameMatched)) {
                    list += Contact(id, name, numbers.toList())
                }
            }
        }

        return list.map(Contact::toMap)
    }
}
