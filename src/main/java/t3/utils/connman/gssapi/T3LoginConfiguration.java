/*
 * Builds a single JAAS login entry that uses the JDK's Krb5LoginModule as a required module, and
 * returns it for every configuration name. With the ticket cache enabled and prompting allowed,
 * the module can fall back to the callback handler for a name and password.
 */
package t3.utils.connman.gssapi;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class T3LoginConfiguration extends Configuration {
	private AppConfigurationEntry configEntry;
	Map<String, String> params = new HashMap<String, String> ();
	
    public T3LoginConfiguration() {
        params.put("useTicketCache", "true");
        params.put("doNotPrompt", "false"); 
        configEntry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, params);

    }
 
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
    	AppConfigurationEntry[] res = new AppConfigurationEntry[1];
        res[0] = configEntry;
    	
    	return res;
    }
 
}
