package com.dallavan.app.mail.mailclient.model;

/**
 * A mail address with its display name; the name may be null or empty.
 */
public class Person {
    private String name;
    private String email;

    public Person(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
