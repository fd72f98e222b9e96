/*
 * Keeps the account's owner contact. fetchContacts, called from AMAPCore.fetchAccountSettings
 * after the current user is set, matches the session's contacts against that user's e-mail. When
 * none matches, it creates the contact from the user's profile. The done callback gets an error
 * only when listing the contacts fails. updateContact sends any contact and replaces the kept
 * owner when the ids match.
 */
package com.garbelia.connect.framework;

import com.garbelia.aylasdk.AylaContact;
import com.garbelia.aylasdk.AylaSessionManager;
import com.garbelia.aylasdk.AylaUser;
import com.garbelia.aylasdk.error.AylaError;

import java.util.function.Consumer;

/**
 * The account's contacts in the cloud; the owner contact (the one with the user's e-mail) is the
 * target of SMS alerts.
 */
public class ContactManager {
    private AylaContact ownerContact;

    public static class ContactManagerListener {
        public void contactListUpdated(ContactManager manager, AylaError error) {
        }
    }

    public AylaContact getOwnerContact() {
        return ownerContact;
    }

    /** Finds the owner among the account's contacts, creating it when missing, then answers. */
    void fetchContacts(AylaSessionManager sessionManager, Consumer<AylaError> done) {
        // Cleared first, so a failed listing leaves no owner from an earlier fetch.
        ownerContact = null;
        sessionManager.fetchContacts(contacts -> {
            AylaUser user = AMAPCore.sharedInstance().getCurrentUser();
            // No break: when several contacts match, the last one in the list becomes the owner.
            for (AylaContact contact : contacts) {
                if (user != null && user.getEmail() != null && user.getEmail().equalsIgnoreCase(contact.getEmail())) {
                    ownerContact = contact;
                }
            }
            if (ownerContact == null) {
                createOwnerContact(done);
                return;
            }
            done.accept(null);
        }, done::accept);
    }

    /** Creates the owner contact from the current user, with SMS and e-mail notifications on. */
    public void createOwnerContact() {
        // The outcome is ignored; ownerContact changes only if the create succeeds.
        createOwnerContact(error -> { });
    }

    private void createOwnerContact(Consumer<AylaError> done) {
        AMAPCore core = AMAPCore.sharedInstance();
        AylaUser user = core.getCurrentUser();
        AylaSessionManager sessionManager = core.getSessionManager();
        // Without a user or a session nothing is created and done still gets no error.
        if (user == null || sessionManager == null) {
            done.accept(null);
            return;
        }
        AylaContact contact = new AylaContact();
        contact.setEmail(user.getEmail());
        contact.setFirstname(user.getFirstname());
        contact.setLastname(user.getLastname());
        contact.setPhoneCountryCode(user.getPhoneCountryCode());
        contact.setPhoneNumber(user.getPhone());
        contact.setCountry(user.getCountry());
        contact.setDisplayName(user.getFirstname() + " " + user.getLastname());
        contact.setWantsSmsNotification(true);
        contact.setWantsEmailNotification(true);
        // A failed create still lets sign-in go on, without the owner contact.
        sessionManager.createContact(contact, created -> {
            ownerContact = created;
            done.accept(null);
        }, error -> done.accept(null));
    }

    public void updateContact(AylaContact contact, ContactManagerListener listener) {
        AylaSessionManager sessionManager = AMAPCore.sharedInstance().getSessionManager();
        // Without a session the listener is never called.
        if (sessionManager == null) {
            return;
        }
        sessionManager.updateContact(contact, updated -> {
            // Only the kept owner is swapped, matched by id; the listener hears of every
            // successful update.
            if (ownerContact != null && ownerContact.getId() != null && ownerContact.getId().equals(updated.getId())) {
                ownerContact = updated;
            }
            listener.contactListUpdated(this, null);
        }, error -> listener.contactListUpdated(this, error));
    }
}
