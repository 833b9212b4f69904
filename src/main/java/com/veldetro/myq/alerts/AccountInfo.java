/*
 * Holds a user's profile as mutable fields: name, phones, postal address, time zone, culture code
 * and account flags. toJson builds a JSON body from them for a sign-up or profile request. The
 * text fields start as empty strings rather than null, so getDisplayName, isComplete and toJson
 * work on a fresh instance. A second set of accessors near the end maps other names onto the same
 * fields. Writing through either name changes what the other reads and what toJson sends.
 */
package com.veldetro.myq.alerts;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {

    /**
     * Default key, kept until setAccountIdKey replaces it; this class only stores and returns it.
     */
    private String accountIdKey = "myq_account_id";

    /**
     * With empty-string defaults, a fresh instance serializes blank values instead of nulls and
     * counts as incomplete in isComplete.
     */
    private String phone = "";
    private String city = "";
    private String secondaryPhone = "";
    private String firstName = "";
    private String middleName = "";
    private String lastName = "";
    private String companyName = "";
    private String countryCode = "";
    private String district = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String postalCode = "";
    private String state = "";
    private String region = "";
    private String timeZoneId = "";
    private String cultureCode = "";

    private boolean active;
    private boolean locked;
    private boolean verified;

    private String userName = "";
    private boolean requestAccountLinkInfo = false;
    private DeviceOption defaultDevice;
    private int accountLevel;
    /**
     * Left null until setInvitationId; toJson leaves InvitationId out while it is null or empty.
     */
    private String invitationId;
    private boolean marketingOptIn;
    /**
     * False until an opt-in setter runs; only hasMailingListOptIn reads it.
     */
    private boolean mailingListOptIn = false;
    private String faxPhone = "";

    /**
     * Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee". With both
     * unset the result is a single space. The text is the same as toString.
     */
    public String getDisplayName() {
        return firstName + " " + lastName;
    }

    public void setAccountLevel(int accountLevel) {
        this.accountLevel = accountLevel;
    }

    public void setDefaultDevice(DeviceOption defaultDeviceOptions) {
        this.defaultDevice = defaultDeviceOptions;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setRequestAccountLinkInfo(boolean requestAccountLinkInfo) {
        this.requestAccountLinkInfo = requestAccountLinkInfo;
    }

    public String getUserName() {
        return userName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isRequestAccountLinkInfo() {
        return requestAccountLinkInfo;
    }

    public String getPhone() {
        return phone;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getCity() {
        return city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    /**
     * Any call, even with false, sets mailingListOptIn to true: a choice was made. toJson sends the
     * choice itself (isMailingListOptIn).
     */
    public void setMarketingOptIn(boolean marketingOptIn) {
        this.mailingListOptIn = true;
        this.marketingOptIn = marketingOptIn;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getDistrict() {
        return district;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setSecondaryPhone(String secondaryPhone) {
        this.secondaryPhone = secondaryPhone;
    }

    public String getRegion() {
        return region;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondaryPhone() {
        return secondaryPhone;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setCultureCode(String cultureCode) {
        this.cultureCode = cultureCode;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCultureCode() {
        return cultureCode;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setAccountIdKey(String accountIdKey) {
        this.accountIdKey = accountIdKey;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * Fills a new JSONObject with top-level user fields, a nested Address holding a nested Country
     * code, a nested TimeZone id and a Brand. Email repeats the user name, because both keys read
     * getUserName. Middle name, company, district, region, secondary and fax phones and the
     * boolean account flags are not written. A JSONException is printed and the object built so
     * far is returned, so callers never get null.
     */
    public JSONObject toJson(String password) {

        JSONObject result = new JSONObject();

        try {

            result.put("UserName",  getUserName());
            result.put("FirstName", getFirstName());
            result.put("LastName",  getLastName());
            result.put("Email", getUserName());
            result.put("Phone", getPhone());
            // Password is included only when non-null and non-empty, so passing null or "" builds
            // a body without it.
            if(!TextUtils.isEmpty(password))
            {
                result.put("Password", password);
            }
            JSONObject address = new JSONObject();
            address.put("PostalCode", getPostalCode());
            address.put("AddressLine1", getAddressLine1());
            address.put("AddressLine2", getAddressLine2());
            address.put("City", getCity());
            address.put("State", getState());
            JSONObject country = new JSONObject();
            country.put("Code", getCountryCode());
            address.put("Country", country);
            result.put("Address", address);
            JSONObject timeZoneJson = new JSONObject();
            timeZoneJson.put("Id", getTimeZoneId());
            result.put("TimeZone", timeZoneJson);
            // Brand is a fixed literal, not a field of this class.
            result.put("Brand", "SampleBrand");
            result.put("CultureCode", getCultureCode());
            result.put("MailingListOptIn", isMailingListOptIn());
            result.put("RequestAccountLinkInfo", isRequestAccountLinkInfo());
            // InvitationId is optional in the same way as Password: it is absent when null or
            // empty.
            if(!TextUtils.isEmpty(getInvitationId()))
            {
                result.put("InvitationId", getInvitationId());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return firstName + " " + lastName;
    }

    public boolean isMarketingOptIn() {
        return marketingOptIn;
    }

    public boolean isMailingListOptIn() {
        return marketingOptIn;
    }

    public String getAccountIdKey() {
        return accountIdKey;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isVerified() {
        return this.verified;
    }

    /* Names of the v4 user profile (UserApi) and of the sign-up form */

    public String getName() {
        return getDisplayName();
    }

    /** A profile is complete once the name and the address are filled in. */
    public boolean isComplete() {
        // TextUtils.isEmpty treats null and "" as missing, but a value of only spaces counts as
        // filled. State and country code are not checked.
        return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(addressLine1)
                && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(postalCode);
    }

    /**
     * Email and user name share one field, so toJson sends this value as both UserName and Email.
     */
    public void setEmail(String email) {
        setUserName(email);
    }

    /**
     * Stored as the culture code that toJson sends as CultureCode.
     */
    public void setLanguage(String language) {
        setCultureCode(language);
    }

    /**
     * Shares postalCode, which toJson writes into Address.PostalCode and isComplete requires.
     */
    public void setZip(String zip) {
        setPostalCode(zip);
    }

    /**
     * Shares countryCode, which toJson sends as Address.Country.Code.
     */
    public void setCountryId(String countryId) {
        setCountryCode(countryId);
    }

    /**
     * This setter and setAgreeTermsOfService write the same verified flag, so whichever runs last
     * decides isVerified.
     */
    public void setTermsAccepted(boolean accepted) {
        setVerified(accepted);
    }

    public void setAgreeTermsOfService(boolean agreed) {
        setVerified(agreed);
    }

    public void setBrandId(int brandId) {
        setAccountLevel(brandId);
    }

    public void setUseDaylightSavings(boolean useDaylightSavings) {
        setLocked(useDaylightSavings);
    }

    /**
     * Mobile phone and phone are one field, which toJson sends as Phone.
     */
    public String getMobilePhone() {
        return getPhone();
    }

    public void setMobilePhone(String phone) {
        setPhone(phone);
    }

    /**
     * Shares secondaryPhone, which toJson does not send.
     */
    public String getBusinessPhone() {
        return getSecondaryPhone();
    }

    public void setBusinessPhone(String phone) {
        setSecondaryPhone(phone);
    }

    public String getFaxPhone() {
        return faxPhone;
    }

    public void setFaxPhone(String faxPhone) {
        this.faxPhone = faxPhone;
    }

    /**
     * The street names map onto the two address lines, so they feed Address.AddressLine1 and
     * AddressLine2 in toJson. The first line also counts toward isComplete.
     */
    public String getStreetName() {
        return getAddressLine1();
    }

    public void setStreetName(String street) {
        setAddressLine1(street);
    }

    public String getStreet2Name() {
        return getAddressLine2();
    }

    public void setStreet2Name(String street) {
        setAddressLine2(street);
    }

    /**
     * Shares city, which toJson sends and isComplete requires.
     */
    public String getCityName() {
        return getCity();
    }

    public void setCityName(String city) {
        setCity(city);
    }

    public String getCountryName() {
        return getDistrict();
    }

    public void setCountryName(String country) {
        setDistrict(country);
    }

    /**
     * The region code is stored as state and sent as Address.State.
     */
    public String getRegionCode() {
        return getState();
    }

    public void setRegionCode(String regionCode) {
        setState(regionCode);
    }

    public String getRegionName() {
        return getRegion();
    }

    public void setRegionName(String regionName) {
        setRegion(regionName);
    }

    public boolean isHomeOwner() {
        return active;
    }

    public void setHomeOwner(boolean homeOwner) {
        setActive(homeOwner);
    }

    /** True once a mailing-list choice was set (see setMarketingOptIn). */
    public boolean hasMailingListOptIn() {
        return mailingListOptIn;
    }

    /**
     * Goes through setMarketingOptIn so that the choice and the choice-made flag change together.
     */
    public void setMailingListOptIn(boolean optIn) {
        setMarketingOptIn(optIn);
    }
}
