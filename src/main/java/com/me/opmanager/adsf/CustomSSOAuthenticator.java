/*
 * Authenticates single sign-on logins for the framework from a ticket. init(Ticket) works out the
 * domain, loads the account data and keeps both in fields; isValidAccount, authenticate and
 * setSessionAttributes then read that shared state, so init(Ticket) must run first. A login passes
 * when the account data holds an AaaAccount table, the ticket is marked valid and a user id exists
 * for the login name and domain.
 */
package com.me.opmanager.adsf;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.authentication.ADSAuthenticator;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CustomSSOAuthenticator implements com.manageengine.ads.fw.sso.CustomSSOAuthenticator{

	private static Logger logger  = Logger.getLogger(CustomSSOAuthenticator.class.getName());
	private Ticket ticketObj = null;
	private DataObject accountDO = null;
	@Override
	public void init(Ticket ticketObject) {
		try{
			String domainName = ADSAuthenticator.ADS_AUTHENTICATION;
			if(ticketObject.isDomainAuthentication){
				// When the lookup finds the domain, its stored DOMAIN_NAME in upper case replaces
				// the ticket's name; an empty result keeps the ticket's name unchanged.
				JSONObject domainData = ADSDomainHandler.getDomainDetails(ticketObject.domainName);
				if(domainData.length() != 0) {
            		ticketObject.domainName = domainData.getString("DOMAIN_NAME").toUpperCase();
            	}
				domainName = ticketObject.domainName;
			}
			 accountDO = AuthDBUtil.getAccountDO( ticketObject.loginName , ticketObject.serviceName, domainName);
			 // The ticket is stored only if the lookup did not throw, so a failed init leaves
			 // ticketObj null.
			 this.ticketObj = ticketObject;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(Properties properties) {
	}

	@Override
	public boolean isValidAccount() throws LoginException {
		try{
			if(accountDO == null){
				throw new LoginException("account Data is null in this object ["+ticketObj.loginName+"]");
			}
			if(!accountDO.containsTable("AaaAccount")) {
				throw new LoginException("No such account configured for the user ["+ticketObj.loginName+"]");
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			// Each failure, including the two checks above, leaves as a LoginException with the
			// same message.
			throw new LoginException(e.getMessage());
		}
	}

	@Override
	public boolean authenticate() throws LoginException {
		boolean isValid = true;
		try{
			if(!ticketObj.isValidTicket){
				throw new LoginException("ads.login.authentication_error_invalid_ticket");
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in FAPCustomSSOAuthenticator authenticate() :",e);
			throw new LoginException(e.getMessage());
		}
		return isValid;
	}

	@Override
	public boolean ntlmAuthenticate() throws LoginException {
		return false;
	}

	@Override
	public void setSessionAttributes(HttpServletRequest request) throws LoginException {
		// Reads the domain name that init may have rewritten on this same ticket object.
		String domainName = ticketObj.isDomainAuthentication ? ticketObj.domainName: ADSAuthenticator.ADS_AUTHENTICATION;
		String loginName = ticketObj.loginName;
		String password = null;
		Long loginId = MickeyLiteUtil.getUserId(loginName , domainName);
		if(loginId == null) {
			throw new LoginException("Auto Login not enabled for this domain in RMM");
		} 
		// load the account data if init could not fetch it
		if(accountDO == null) {
			try {
				// A second failure is only logged, so accountDO can still be null afterwards.
				accountDO = AuthDBUtil.getAccountDO( ticketObj.loginName , ticketObj.serviceName, domainName);
			}catch(Exception ex) {
				logger.log(Level.INFO,"",ex);
			}
		}
	}
	public DataObject getDataObject(){
		return accountDO;
	}
	
}
