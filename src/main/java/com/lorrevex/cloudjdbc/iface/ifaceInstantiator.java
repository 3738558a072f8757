package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.LorreVexUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;

import java.net.URL;
import java.security.KeyManagementException;
import java.sql.SQLException;
import java.util.HashMap;

public class ifaceInstantiator extends ClassLoader {

	private static String networkErrorText = "Network Error";
	private static String licenseViolationText = "License Violation";

	public static boolean classesLoaded = true;
	private static LorreVexProperties tup = null;

	private static HashMap<String, Class> classList = new HashMap<>();

	private static String licType = "PROFESSIONAL";
	public static String status = "";
	public static String errMessage = "";
	public Configuration configuration = null;
	public String motd = null;

	public ifaceInstantiator() {
		super(ifaceInstantiator.class.getClassLoader());
		if (tup == null) {
			try {
				tup = new LorreVexProperties();
			} catch (SQLException e) {
				hackLog.write(e);
			}
		}
	}

	public static String getUser() {
		if (tup != null) {
			return tup.getProperty("user");
		}
		return "unknwon";
	}

	public static String getLicense() {
		if (tup != null) {
			return tup.getProperty("license");
		}
		return "unknwon";
	}

	public static String getIdent() {
		if (tup != null) {
			return tup.getProperty("ident");
		}
		return "unknwon";
	}

	public static void resetTup() {
		try {
			tup = new LorreVexProperties();
		} catch (SQLException e) {
			hackLog.write(e);
		}
	}

	public boolean islimited() {
		if (StringUtil.isValid(licType)) {
			if (licType.equalsIgnoreCase("STANDARD")) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	public ConnectionBean makeConnectionBean(String url, String user, String password, String schema, String accountShortName) throws SQLException {
		tup = tup;
		try {
			ConnectionBean connectionBean = new ConnectionBean(url, user, password, schema, "saas", islimited(), accountShortName);
			if (StringUtil.isValid(accountShortName) && configuration != null) {
				Configuration[] list = configuration.getChildren("otheraccounts");
				for (Configuration c : list) {
					String shortName = c.getChild("shortname").getValue();
					if (accountShortName.equalsIgnoreCase(shortName)) {
						connectionBean.setPubCert(c.getChild("pubcert").getValue());
						connectionBean.setFingerprint(c.getChild("fingerprint").getValue());
						connectionBean.setPrivCert(c.getChild("privcert").getValue());
						connectionBean.setCertUUID(c.getChild("certUUID").getValue());
					}
				}
			} else {
				if (configuration != null && configuration.hasChild("pubcert")) {
					connectionBean.setPubCert(configuration.getChild("pubcert").getValue());
					connectionBean.setFingerprint(configuration.getChild("fingerprint").getValue());
					connectionBean.setPrivCert(configuration.getChild("privcert").getValue());
					connectionBean.setCertUUID(configuration.getChild("certUUID").getValue());
				}
			}

			return connectionBean;
		} catch (Exception e) {
			hackLog.write(e.getClass().getSimpleName() + "[" + e.getMessage() + "]");
			hackLog.write(e);
			throw new SQLException(licenseViolationText + "3:" + e.getMessage());
		} catch (Throwable e) {
			hackLog.write(e.getClass().getSimpleName() + "[" + e.getMessage() + "]");
			hackLog.write(e);
			throw new SQLException(licenseViolationText + "4");
		}
	}

	public LorreVexUtil makeLorreVexUtil(String connectionString) throws SQLException {
		try {
			return new LorreVexUtil();
		} catch (Exception e) {
			hackLog.write("LorreVexUtilInterface.makeLorreVexUtil.exception");
			hackLog.write(e);
			throw new SQLException(licenseViolationText + "1");
		} catch (Throwable e) {
			hackLog.write("LorreVexUtilInterface.makeLorreVexUtil.throwable");
			hackLog.write(e);
			throw new SQLException(licenseViolationText + "2");
		}
	}

	public void validateHost(String user, boolean offline, String mode) throws SQLException {
		hackLog.write("ValidateHost: " + user);
		try {
			if (offline) {
				licType = "PROFESSIONAL";
				status = "RES_SUCCESSFUL";
				errMessage = "";
				classesLoaded = true;

			} else {

				String loginPayload = tup.getLoginPayload(user);

				URL license = new URL(System.getProperty("lorrevex.license.url", "https://license.vendor.example:443"));
				String hostname = license.getHost();
				hackLog.write("ValidateHost: " + hostname);
				String port = String.valueOf(license.getPort() < 0 ? license.getDefaultPort() : license.getPort());
				hackLog.write("ValidateHost: " + port);
				String servlet = "/api/authenticate";
				hackLog.write("ValidateHost: " + servlet);
				RestResponse response = ServiceUtil.post(hostname, port, loginPayload, servlet);
				if (response.code != 200) {
					Configuration tmp = JsonUtil.jsonToConfiguration(response.errorMessage, "ERROR");
					status = tmp.getChild("status").getValue();
					errMessage = tmp.getChild("message").getValue();
					classesLoaded = false;
				} else {
					configuration = response.responseData;
					status = configuration.getChild("status").getValue();
					if (!"RES_SUCCESSFUL".equalsIgnoreCase(status) && !"RES_SUCCESSLIMITED".equalsIgnoreCase(status)) {
						configuration.getChild("modt").getValue();
						status = configuration.getChild("status").getValue();
						classesLoaded = false;
					} else {
						String motd = configuration.getChild("motd").getValue();

						if (StringUtil.isValid(motd)) {

							if (!"headless".equalsIgnoreCase(mode)) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}

								TeDialogs.showMessage(motd);
							} else {
								System.err.println(motd);
							}

						}

						classesLoaded = true;
						licType = configuration.getChild("license").getValue();
					}
				}
			}
		} catch (KeyManagementException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			hackLog.write(e);
			if (e.getMessage().indexOf(":") > 0) {
				throw new SQLException("Failed " + e.getMessage().substring(e.getMessage().indexOf(":")).trim());
			} else {
				throw new SQLException("Failed : " + e.getMessage());
			}
		} catch (Exception e) {
			System.err.println(e.getClass().getName());
			System.err.println(e.getMessage());
			e.printStackTrace();
			hackLog.write(e);
			throw new SQLException(e.getMessage());
		}
	}
}
