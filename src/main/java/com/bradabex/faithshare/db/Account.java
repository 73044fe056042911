package com.bradabex.faithshare.db;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.orm.BaseRecord;

import java.util.Date;

/**
 * The user's own account, keyed by its string accountId and filled from feed data by mergeJson.
 * The row marked loggedIn is the logged-in user, so the login survives an app restart. The
 * password is kept to sign every authorised request.
 */
public class Account extends BaseRecord<Account> {

    private String accountId;
    private String email;
    private String passwd;
    private String username;
    private String firstName;
    private String lastName;
    private String phone;
    private String address;
    private String code;
    private String city;
    private String state;
    private String zip;
    private Integer role;
    private String orgName;
    private String profileImage;
    private String subscriptionId;
    private Date syncedAt;
    private Boolean loggedIn;

    public Account() {

    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public Integer getRole() {
        return role;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Date getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    public static Account getByAccountId(String accountId) {
        return findOne(Account.class, "account_id=?", accountId);
    }

    /**
     * Returns the account marked logged in, or null when nobody is.
     */
    public static Account getLoggedInUser() {
        return findOne(Account.class, "logged_in=?", "1");
    }

    public static boolean isOrganizationUser() {
        Account account = getLoggedInUser();
        return account != null && account.role != null && account.role == Constants.USER_ROLE_ORGANIZATION;
    }

    /**
     * Creates or updates the row of this account, password included, and marks it logged in.
     */
    public static Account login(AccountJson json) {
        Account account = getByAccountId(json.account_id);
        if (account == null) {
            account = new Account();
        }
        account.mergeJson(json);
        account.loggedIn = true;
        account.save();

        return account;
    }

    public void logoutUser() {
        loggedIn = false;
        save();
    }

    /**
     * Copies only values that are present, so an account/details reply without a password keeps
     * the stored one. The optional fields of the profile form are also copied when empty, so a
     * field the user cleared stays cleared.
     */
    public void mergeJson(AccountJson json) {
        if (json.account_id != null && !json.account_id.isEmpty())
            accountId = json.account_id;

        if (json.email != null && !json.email.isEmpty())
            email = json.email;

        if (json.passwd != null && !json.passwd.isEmpty())
            passwd = json.passwd;

        if (json.username != null && !json.username.isEmpty())
            username = json.username;

        if (json.first_name != null && !json.first_name.isEmpty())
            firstName = json.first_name;

        if (json.last_name != null)
            lastName = json.last_name;

        if (json.phone != null)
            phone = json.phone;

        if (json.address != null)
            address = json.address;

        if (json.code != null && !json.code.isEmpty())
            code = json.code;

        if (json.city != null)
            city = json.city;

        if (json.state != null)
            state = json.state;

        if (json.zip != null)
            zip = json.zip;

        if (json.role != null)
            role = json.role.intValue();

        if (json.org_name != null)
            orgName = json.org_name;

        if (json.profile_image != null && !json.profile_image.isEmpty())
            profileImage = json.profile_image;

        if (json.subscription_id != null && !json.subscription_id.isEmpty())
            subscriptionId = json.subscription_id;
    }
}
