/*
 * Holds a first and last name as fields set once in the constructor.
 */
package lt.lannenex.enfoguidebase.enfoguide;

public class User {
    public final String firstName;
    public final String lastName;

    public User(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
