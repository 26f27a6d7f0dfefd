// Stand-in for Google+ people (com.google.android.gms.plus.model.people.Person), which no registry
// serves: a person to share with, by id and display name.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
