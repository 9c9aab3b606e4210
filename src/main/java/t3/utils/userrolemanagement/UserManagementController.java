package t3.utils.userrolemanagement;

import com.google.common.base.Function;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.TriConsumer;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * This interface is implemented by the controlling UI element.
 * Most methods report their results through asynchronous UI callbacks.
 */
public interface UserManagementController {

    /**
     * Get a list of Roles.
     *
     * @param successCallback will be called when the roles are retrieved
     * @param failureCallback will be called with an error context and possible error code
     */
    void getRoles(Connection activeConnection, String additionalFilter, boolean defaultRolesOnly, boolean nonDefaultRolesOnly,Function<List<Role>, ?> successCallback, Function<String,?> failureCallback);

    /**
     * Get a list of Users.
     */
    void getUsers(Connection activeConnection, String additionalFilter, Function<UserList, ?> successCallback, Function<String, ?> failureCallback, AsyncUiExecutor executor);

    /**
     * Creates a new User.
     *
     * @param user            contains all we know about that user
     * @param successCallback will be called when the user was created and Roles granted
     * @param failureCallback will be called with an error context and possible error code
     */
    void addUser(Connection activeConnection, String additionalCreateOptions, User user, Function<User,?> successCallback, Function<String,?> failureCallback, AsyncUiExecutor executor);

    /**
     * Modifies an existing User.
     *
     * @param user            the User with its new settings
     * @param successCallback will be called when the user was updated
     * @param failureCallback will be called with an error context and possible error code
     */
    void updateUser(Connection activeConnection, String alterCommandOptions, User user, String alterValue
            , Function<User,?> successCallback,Function<String,?>failureCallback,AsyncUiExecutor executor);

    /**
     * Drops (aka deletes) the given Users.
     *
     * @param usersToDrop     the list of Users that should get dropped
     * @param successCallback will be called when the Users were dropped
     * @param failureCallback will be called with an error context and possible error code
     */
    void dropUsers(Connection activeConnection, String dropCommandOptions, List<User> usersToDrop, Consumer<List<User>> successCallback, TriConsumer<List<User>,User,String>failureCallback,AsyncUiExecutor executor);

    /**
     * Grants the given roles to the given users.
     *
     * @param usersToGrantRoles  Users that should get the roles granted
     * @param roles2GrantToUsers Roles that should be granted to the users
     * @param successCallback    will be called when the roles were granted
     * @param failureCallback    will be called with an error context and possible error code
     */
    void grantRoles(Connection activeConnection, List<User> usersToGrantRoles
                , List<Role> roles2GrantToUsers
                , Consumer<List<User>> successCallback
                , TriConsumer<List<User>,User,String>failureCallback
                ,AsyncUiExecutor executor);

    /**
     * Revokes the given roles from the given users.
     *
     * @param userRoles       Users that should get the roles revoked, and Roles that should be revoked from the users
     * @param successCallback will be called when the roles were revoked
     * @param failureCallback will be called with an error context and possible error code
     */
    void revokeRoles(Connection activeConnection, Map<User, List<Role>> userRoles, Consumer<List<User>> successCallback, TriConsumer<List<User>,User,String> failureCallback,AsyncUiExecutor executor);

    /**
     * Get informations about the given user as a JSON string.
     */
    String getCustomDataJson(User user);

    /**
     * Get a list of Grantees.
     */
    void getGrantees(Connection activeConnection, Role role, boolean indirect, Consumer<List<User>> successCallback, BiConsumer<List<User>,String> failureCallback, AsyncUiExecutor executor);

    /**
     * Used to check the given JSON Objects format is valid.
     * In case the format is not valid, this method should throw an <code>JsonParseException</code> and/or log the result to the console/gui.
     * If the JSON format is valid, this method will return a document to the caller
     */
    Document validateCustomData(String jsonText) throws JsonParseException;

    /**
     * Called to start a deletion of a list of roles
     */
    default void deleteRoles(Connection activeConnection, List<Role> roles,Consumer<List<Role>>successCallback,TriConsumer<List<Role>,Role,String> failureCallback,AsyncUiExecutor executor){

    }

    /**
     * Called when the user wants to add an entirely new Role
     */
    default void createRole(Connection activeConnection, Role role2Create, Consumer<Role>successCallback,BiConsumer<Role,String> failureCallback,AsyncUiExecutor executor){

    }

    /**
     * Updates a given Role
     */
    default void updateRole(Connection activeConnection, Role roleToUpdate, Consumer<Role>successCallback,BiConsumer<Role,String> failureCallback,AsyncUiExecutor executor){

    }

    /** Get all actions that can be applied to resources.
     *
     */
    default List<Action> getAvailableActions(Connection connection){
        // Callers must accept null as well as a list, because the default implementation returns
        // null.
        return null;
    }

    /** Get the Action description for the action with the given name.
     * Override to return null if no such action exists or you don't support actions
     *
     *
     * */
    default String getActionDescription(String actionName, String server_version){
        // A null result means there is no description; this default always returns null whatever
        // the name or version.
        return null;
    }
}
