/*
 * Wraps an address book entry from an upload-contacts request and expands it into invitable
 * entries: one per phone number, or one per e-mail address when the entry has no phone numbers.
 * Each invitable entry copies the contact's name and its avatar URL at build time, and gets an
 * MD5-based hash of its contact info, which is computed up front during initialization. Contacts
 * sort by name ignoring case, while invitable entries sort by name with case counted.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AddressBookContact implements Comparable<AddressBookContact> {
    private static final String TAG = Util.getLogTag(AddressBookContact.class);
    private List<InvitableContact> mContactInfos;
    private String mAvatarUrl;
    private Pickleback.UploadContactsRequest.UploadContact mData;

    public static class InvitableContact implements Comparable<InvitableContact> {
        public enum ContactInfoType {
            PHONE,
            EMAIL
        }

        /**
         * One digester is shared by all instances and is reset before each use. It stays null if
         * MD5 is unavailable, in which case every hash comes back null.
         */
        private static MessageDigest sMd5Digester;
        private String mContactInfoHash;
        public String name;
        public String avatarUrl;
        public String contactInfo;
        public ContactInfoType contactInfoType;

        static {
          try {
            sMd5Digester = MessageDigest.getInstance("MD5");
          } catch (NoSuchAlgorithmException nsae) {
            Util.logException(nsae);
          }
        }

        @Override
        public int compareTo(InvitableContact invitableContact) {
            return this.name.compareTo(invitableContact.name);
        }

        /**
         * A null or empty filter matches everything; otherwise the filter must appear, ignoring
         * case, as a substring of the name or the contact info.
         */
        public boolean matchesSearchFilter(String searchFilter) {
          return Util.isNullOrEmpty(searchFilter) ||
            name.toLowerCase().contains(searchFilter.toLowerCase()) ||
            contactInfo.toLowerCase().contains(searchFilter.toLowerCase());
        }

        /**
         * The hash is computed on first use and cached. Phone numbers are cut down to digits
         * before hashing, so differently formatted copies of one number hash alike, while e-mail
         * addresses are hashed as stored.
         */
        public String getContactInfoHash() {
          if (Util.isNullOrEmpty(mContactInfoHash)) {
            mContactInfoHash = md5checksum(contactInfoType == ContactInfoType.PHONE ? strippedPhoneNumber(this.contactInfo) : this.contactInfo);
          }
          return mContactInfoHash;
        }

        /**
         * Removes every non-digit, so "(12) 345-678" becomes "12345678".
         */
        private static String strippedPhoneNumber(String formattedPhoneNumber) {
          return formattedPhoneNumber.replaceAll("[^0-9]","");
        }

        public String md5checksum(String contactInfo) {
          if (sMd5Digester == null) return null;
          sMd5Digester.reset();
          byte[] result = sMd5Digester.digest(contactInfo.getBytes());
          StringBuffer hexString = new StringBuffer();
          for (int i=0; i<result.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so a byte of -1 appends
            // "ff" rather than "ffffffff".
            hexString.append(Integer.toHexString(0xFF & result[i]));
          }
          return hexString.toString();
        }
      }

    public AddressBookContact(Pickleback.UploadContactsRequest.UploadContact data) {
        mData = data;
        initContactInfo();
    }

    /**
     * Rebuilds the list from scratch, so calling it again through setData throws away the earlier
     * entries.
     */
    private void initContactInfo() {
        mContactInfos = new ArrayList<>();
        boolean containedPhones = false;
        for (String phoneNumber : mData.getPhoneNumbersList()) {
            containedPhones = true;
            InvitableContact ic = new InvitableContact();
            ic.avatarUrl = mAvatarUrl;
            ic.name = getName();
            ic.contactInfo = phoneNumber;
            ic.contactInfoType = InvitableContact.ContactInfoType.PHONE;
            mContactInfos.add(ic);
        }
        // E-mail addresses are only used when the contact has no phone numbers
        if (!containedPhones) {
            for (String emailAddress : mData.getEmailsList()) {
                InvitableContact ic = new InvitableContact();
                ic.avatarUrl = mAvatarUrl;
                ic.name = getName();
                ic.contactInfo = emailAddress;
                ic.contactInfoType = InvitableContact.ContactInfoType.EMAIL;
                mContactInfos.add(ic);
            }
        }
        // Reading each hash here fills its cache, so later reads do not run the shared digester.
        for (InvitableContact ic : mContactInfos) {
          ic.getContactInfoHash();
        }
    }

    /**
     * Leaves the data and the invitable list unset; setData has to be called before getName or
     * getInvitableContacts can return anything useful.
     */
    public AddressBookContact() {
    }

    public void setData(Pickleback.UploadContactsRequest.UploadContact uc) {
        this.mData = uc;
        this.initContactInfo();
    }
    public Pickleback.UploadContactsRequest.UploadContact getData() {
        return mData;
    }
    /**
     * Affects only entries built afterwards by the next setData; existing invitable entries keep
     * the avatar URL they were built with.
     */
    public void setAvatarUrl(String url) {
        mAvatarUrl = url;
    }
    public String getName() {
        return mData.getName();
    }
    public String getAvatarUrl() {
        return this.mAvatarUrl;
    }
    public List<InvitableContact> getInvitableContacts() {
        return mContactInfos;
    }
    @Override
    public int compareTo(AddressBookContact addressBookContact) {
        return getName().toLowerCase().compareTo(addressBookContact.getName().toLowerCase());
    }
}
