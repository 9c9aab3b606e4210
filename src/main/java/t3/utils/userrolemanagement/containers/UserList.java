package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserList {
    protected List<User> users = new ArrayList<>();

    /**
     * The list itself is shared, so later adds or removes through either UserList show up in both.
     */
    public void copyFrom( UserList that ) {
        this.users = that.users;
    }

    public void addUser( User user ) {
        this.users.add(user);
    }

    public List<User> getUsers() {
        return this.users;
    }

    /**
     * Find all the users with the specified role.
     * @param filterByRole  [in] the role to filter users by
     * @return A list of users who have the specified role, or all users if no role name is given.
     */
    public List<User> getUsers( Role filterByRole ) {
        // A null filter or an empty role name returns the backing list itself, so changes to it
        // alter this UserList. Any other filter returns a new list.
        if( null == filterByRole || filterByRole.getName().isEmpty() ) {
            return users;
        } else {
            ArrayList<User> filteredList = new ArrayList<>();
            for( User user : users ) {
                // An empty database in the filter matches the role on any database.
                if( null != user.getRole( filterByRole.getName(), filterByRole.getDatabase() ) ) {
                    filteredList.add(user);
                }
            }
            return filteredList;
        }
    }

    public User getUser(String userName) {
        for( User user : users ) {
            // getName() maps a null name to "", so getUser("") also finds a user whose name is
            // null.
            if( Objects.equals( user.getName(), userName ) ) {
                return user;
            }
        }
        return null;
    }

    public List<User> getUsers( String filterByRoleName ) {
        return getUsers( new Role(filterByRoleName, "") );
    }

    /**
     * User does not override equals, so only that same instance is removed.
     */
    public boolean removeUser( User user ) {
        return this.users.remove(user);
    }

    /**
     * Figure out which roles are granted to the users.
     * @return map of role name to the sorted set of databases it is granted on
     */
    public SortedMap<String, SortedSet<String>> generateUserRolesList() {
        // The tree map and sets keep role names and databases sorted, with no repeated databases.
        // For example, read@db1 on two users plus read@db2 gives {read=[db1, db2]}. Inherited
        // roles are not counted.
        SortedMap< String, SortedSet<String>> sortedUserRoles = new TreeMap<>();

        // Get a list of roles that have been granted to users
        for( User user : users ) {
            for( Role role : user.getRoles() ) {
                SortedSet<String> dbs = sortedUserRoles.get( role.getName() );
                if( null == dbs ) {
                    dbs = new TreeSet<>();
                    sortedUserRoles.put(role.getName(),dbs);
                }
                dbs.add( role.getDatabase() );
            }
        }
        return sortedUserRoles;
    }
}
