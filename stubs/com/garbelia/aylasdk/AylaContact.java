// Stand-in for the Ayla SDK's AylaContact.
package com.garbelia.aylasdk;

public class AylaContact {
    private Integer id;
    private String email, firstname, lastname, phoneCountryCode, phoneNumber, country, displayName;
    private Boolean wantsSmsNotification, wantsEmailNotification;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public String getPhoneCountryCode() { return phoneCountryCode; }
    public void setPhoneCountryCode(String phoneCountryCode) { this.phoneCountryCode = phoneCountryCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public Boolean getWantsSmsNotification() { return wantsSmsNotification; }
    public void setWantsSmsNotification(Boolean wantsSmsNotification) { this.wantsSmsNotification = wantsSmsNotification; }
    public Boolean getWantsEmailNotification() { return wantsEmailNotification; }
    public void setWantsEmailNotification(Boolean wantsEmailNotification) { this.wantsEmailNotification = wantsEmailNotification; }

    AylaContact copy() {
        AylaContact c = new AylaContact();
        c.id = id; c.email = email; c.firstname = firstname; c.lastname = lastname;
        c.phoneCountryCode = phoneCountryCode; c.phoneNumber = phoneNumber; c.country = country;
        c.displayName = displayName; c.wantsSmsNotification = wantsSmsNotification;
        c.wantsEmailNotification = wantsEmailNotification;
        return c;
    }
}
