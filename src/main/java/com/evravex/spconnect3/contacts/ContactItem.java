/*
 * Plain holder for one contact's fields, all kept as strings exactly as passed in; the constructor
 * only copies its arguments, and toString formats a few of them.
 */
package com.evravex.spconnect3.contacts;

/**
 * One contact row of a server contact list, as the parser read it, carried to the sync adapter.
 */
public class ContactItem {
    public String id;
    public String title;
    public String firstName;
    public String lastName;
    public String email;
    public String company;
    public String jobTitle;
    public String workPhone;
    public String homePhone;
    public String cellPhone;
    public String fax;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String country;
    /**
     * Kept as a string; nothing here parses it into a date.
     */
    public String modified;
    public String notes;

    /**
     * All eighteen parameters are String, so swapping two in a call still compiles; callers must
     * keep this order, id first and notes last.
     */
    public ContactItem(String id, String title, String firstName, String lastName, String email, String company,
            String jobTitle, String workPhone, String homePhone, String cellPhone, String fax, String street,
            String city, String state, String zip, String country, String modified, String notes) {
        this.id = id;
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.company = company;
        this.jobTitle = jobTitle;
        this.workPhone = workPhone;
        this.homePhone = homePhone;
        this.cellPhone = cellPhone;
        this.fax = fax;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.modified = modified;
        this.notes = notes;
    }

    @Override
    public String toString() {
        // Only id, first and last name, email and modified appear; phones, address, company and
        // notes are left out of the text.
        return String.format("(id = %s, firstName = %s, lastName = %s, email = %s, modified = %s)", id, firstName,
                lastName, email, modified);
    }
}
