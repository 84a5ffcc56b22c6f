/*
 * An immutable pair of a name and a phone number, handed to MainActivity's registered-contacts
 * listener.
 */
package com.bririvia.dontwait;

public class Contact {
    public final String name;
    public final String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
