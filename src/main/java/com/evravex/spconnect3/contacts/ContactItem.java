package com.evravex.spconnect3.contacts;

/**
 * One contact of a server contacts list, as read from a change page (SpXmlParser.parseContacts),
 * carried to the sync adapter unchanged. Every value is the server's text and may be null.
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
    public String modified;
    public String notes;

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
        return String.format("id = %s, title = %s, first name = %s, last name = %s, email = %s, company = %s, job title = %s, work phone = %s, home phone = %s, cell phone = %s, fax = %s, street = %s, city = %s, state = %s, zip = %s, country = %s, modified = %s",
                id, title, firstName, lastName, email, company, jobTitle, workPhone, homePhone, cellPhone, fax, street, city, state, zip, country, modified);
    }
}
