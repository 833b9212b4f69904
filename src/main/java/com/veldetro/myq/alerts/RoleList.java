/*
 * Parses an account's roles from JSON into an ordered list of Role objects, each with its own list
 * of Permission grants, and maps role and permission names to localized labels. RoleList.readJson
 * walks the "Items" array and hands each entry to Role.readJson, which builds and orders that
 * role's permissions. It then orders the roles with admin first and family next. Lookups by name
 * or index and the label list all read the same roles list, so they reflect the last parse.
 */
package com.veldetro.myq.alerts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.logging.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleList implements Serializable {
    /**
     * Starts empty from the constructor and is replaced by readJson; after a successful parse it
     * holds the roles in sorted order.
     */
    private List<Role> roles;
    /**
     * Key and value used by Role.readJson: a permission entry is kept only if its Level is
     * present, and a Level equal to "All", in any case, marks it granted.
     */
    private static String levelKey = "Level";
    private static String allLevelValue = "All";

    public RoleList() {
        roles = new ArrayList<>();
    }

    /**
     * Case-insensitive linear search by role name; returns the first match, or null when nothing
     * matches.
     */
    public Role findRole(String roleName) {
        if (roles != null) {
            for (Role role : roles) {
                if (role.getRoleName().equalsIgnoreCase(roleName))
                    return role;
            }
        }

        return null;
    }

    /**
     * The index is into the sorted list, so position 0 is the admin role when one exists; an index
     * outside the list throws rather than giving the empty string.
     */
    public String getRoleId(int i) {
        String roleId = "";
        if (roles != null) {
            roleId = roles.get(i).getRoleId();
        }

        return roleId;
    }

    public List<Role> getRoles() {
        return roles;
    }

    /**
     * Labels keep the order of roles, so index i here and in getRoleId(i) refer to the same role.
     */
    public List<String> getRoleLabels(Context context) {
        List<String> roleLabels = new ArrayList<>();

        if (roles != null) {
            for (Role role : roles) {
                roleLabels.add(role.getLabel(context));
            }
        }

        return roleLabels;
    }

    /**
     * Sorts the given list in place and returns that same list: admins first, then family, then
     * other roles in their former relative order, since Collections.sort is stable. Example:
     * guest, family, admin becomes admin, family, guest.
     */
    public List<Role> sortRoles(List<Role> roles) {
        Collections.sort(roles, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareRoles((Role) o1, (Role) o2);
            }

            // Higher roles first.
            public int compareRoles(Role r1, Role r2) {
                if (r1.isAdmin())
                    return -1;
                if (r2.isAdmin())
                    return 1;

                if (r1.isFamily())
                    return -1;
                if (r2.isFamily())
                    return 1;

                return 0;
            }

        });

        return roles;
    }

    public void readJson(JSONObject json) {
        // Clearing first means a parse with a Count of 0, or a missing Count, leaves the list
        // empty instead of keeping the old roles.
        roles.clear();
        try {
            int count = json.getInt("Count");

            // Count only decides whether to parse; the loop itself runs over the length of Items.
            if (count > 0) {
                // The new list is assigned before the loop, so if an entry fails, the catch below
                // leaves the roles added so far in place, unsorted.
                roles = new ArrayList<>();
                JSONArray roleArray = json.getJSONArray("Items");

                for (int i = 0; i < roleArray.length(); i++) {
                    JSONObject roleObject = roleArray.getJSONObject(i);
                    Role role = new Role();
                    // Role.readJson throws when an entry lacks Permissions, which ends the whole
                    // loop through the catch below.
                    role.readJson(roleObject);
                    roles.add(role);
                }

                roles = sortRoles(roles);
            }
        } catch (JSONException ex) {
            // Errors are logged, not rethrown, so a caller sees a failed parse only through the
            // list contents.
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }
    }

    /**
     * A named permission and whether the role holds it; granted stays false until Role.readJson
     * sets it.
     */
    public static class Permission implements Serializable {
        private String name;
        private boolean granted = false;

        public String getName() {
            return name;
        }

        public String getLabel(Context context) {
            int labelId;

            // Any name outside these cases falls through to the control-devices label, so an
            // unknown permission still gets a label.
            switch (name) {
                case "view_history":
                    labelId = R.string.Permission_View_History;
                    break;
                case "manage_devices":
                    labelId = R.string.Permission_Manage_Devices;
                    break;
                case "manage_alerts":
                    labelId = R.string.Permission_Manage_Alerts;
                    break;
                case "manage_schedules":
                    labelId = R.string.Permission_Manage_Schedules;
                    break;
                case "manage_users":
                    labelId = R.string.Permission_Manage_Users;
                    break;
                case "manage_partners":
                    labelId = R.string.Permission_Manage_Partners;
                    break;
                case "control_devices":
                default:
                    labelId = R.string.Permission_Control_Devices;
                    break;
            }

            return context.getString(labelId);
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setGranted(boolean granted) {
            this.granted = granted;
        }

        public boolean isGranted() {
            return granted;
        }
    }

    /**
     * A role's server id, its name and its permissions. The role tests below compare the name
     * ignoring case, while getLabel's switch matches exact lowercase names.
     */
    public static class Role implements Serializable {
        private String roleId;
        private String roleName;
        private List<Permission> permissions;

        public Role() {
        }

        public String getRoleId() {
            return roleId;
        }

        public String getLabel(Context context) {
            int labelId;

            // Only exact lowercase names match here; a capitalized "Guest" falls to the admin
            // label, even though isGuest would accept it.
            switch (roleName) {
                case "family":
                    labelId = R.string.Role_Family;
                    break;
                case "guest":
                    labelId = R.string.Role_Guest;
                    break;
                case "admin":
                default:
                    labelId = R.string.Role_Admin;
                    break;

            }

            return context.getString(labelId);
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        /**
         * Id and Name use optString, so missing values become empty strings, but a missing
         * Permissions array throws to the caller.
         */
        public void readJson(JSONObject roleObject) throws JSONException {
            setRoleId(roleObject.optString("Id"));
            setRoleName(roleObject.optString("Name"));

            JSONArray permissionArray = roleObject.getJSONArray("Permissions");
            permissions = new ArrayList<>();

            for (int i = 0; i < permissionArray.length(); i++) {
                JSONObject permissionObject = permissionArray.getJSONObject(i);
                // Entries whose Level is missing or empty are skipped entirely rather than stored
                // as not granted.
                String levelValue = permissionObject.optString(levelKey);

                if (!TextUtils.isEmpty(levelValue)) {
                    Permission permission = new Permission();
                    permission.setName(permissionObject.optString("Name"));

                    // Example: a Level of "all" grants the permission; a Level of "View" stores it
                    // with granted false.
                    if (levelValue.equalsIgnoreCase(allLevelValue))
                        permission.setGranted(true);
                    else
                        permission.setGranted(false);

                    permissions.add(permission);
                }

                // Runs once for each array entry, so the list is in order when the loop ends; with
                // an empty array it never runs and the list stays empty.
                sortPermissions();
            }
        }

        public String getRoleName() {
            return roleName;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public List<Permission> getPermissions() {
            return permissions;
        }

        /**
         * Case-insensitive against the JSON Name, so "admin" and "ADMIN" both count.
         */
        public boolean isAdmin() {
            return getRoleName().equalsIgnoreCase("Admin");
        }

        public boolean isFamily() {
            return getRoleName().equalsIgnoreCase("Family");
        }

        public boolean isGuest() {
            return getRoleName().equalsIgnoreCase("Guest");
        }

        public String getRoleLabel(Context context) {
            return getLabel(context);
        }

        /** Guests may only see the places. */
        public boolean isPlacesOnly() {
            return isGuest();
        }

        /**
         * Gives the same answer as isPlacesOnly, since both reduce to isGuest.
         */
        public boolean isLimitedRole() {
            return isGuest();
        }

        /** Family members may not manage devices or users. */
        public boolean isManagementRestricted() {
            return isFamily();
        }

        /**
         * Gives the same answer as isManagementRestricted, since both reduce to isFamily.
         */
        public boolean isStandardRole() {
            return isFamily();
        }

        /**
         * Sorts in place into a fixed order: control_devices, manage_devices, view_history,
         * manage_users, manage_alerts, manage_schedules. Any other name, such as manage_partners,
         * goes after them and keeps its relative order because the sort is stable.
         */
        public void sortPermissions() {
            Collections.sort(permissions, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return comparePermissions((Permission) o1, (Permission) o2);
                }

                public int comparePermissions(Permission p1, Permission p2) {
                    // Each pair of checks tests p1 and then p2 for one name, so the earliest name
                    // in the sequence wins; reordering the pairs reorders the output.
                    if (p1.getName().equalsIgnoreCase("control_devices"))
                        return -1;

                    if (p2.getName().equalsIgnoreCase("control_devices"))
                        return 1;

                    if (p1.getName().equalsIgnoreCase("manage_devices"))
                        return -1;

                    if (p2.getName().equalsIgnoreCase("manage_devices"))
                        return 1;

                    if (p1.getName().equalsIgnoreCase("view_history"))
                        return -1;

                    if (p2.getName().equalsIgnoreCase("view_history"))
                        return 1;

                    if (p1.getName().equalsIgnoreCase("manage_users"))
                        return -1;

                    if (p2.getName().equalsIgnoreCase("manage_users"))
                        return 1;

                    if (p1.getName().equalsIgnoreCase("manage_alerts"))
                        return -1;

                    if (p2.getName().equalsIgnoreCase("manage_alerts"))
                        return 1;

                    if (p1.getName().equalsIgnoreCase("manage_schedules"))
                        return -1;

                    if (p2.getName().equalsIgnoreCase("manage_schedules"))
                        return 1;

                    return 0;
                }
            });
        }
    }
}
