// Stand-in for the Ayla SDK's AylaRegistrationCandidate.
package com.garbelia.aylasdk.setup;

import com.garbelia.aylasdk.AylaDevice;

public class AylaRegistrationCandidate {
    private String dsn, setupToken, registrationToken;
    private AylaDevice.RegistrationType registrationType;
    public String lan_ip;

    public String getDsn() { return dsn; }
    public void setDsn(String dsn) { this.dsn = dsn; }
    public AylaDevice.RegistrationType getRegistrationType() { return registrationType; }
    public void setRegistrationType(AylaDevice.RegistrationType registrationType) { this.registrationType = registrationType; }
    public String getSetupToken() { return setupToken; }
    public void setSetupToken(String setupToken) { this.setupToken = setupToken; }
    public String getRegistrationToken() { return registrationToken; }
    public void setRegistrationToken(String registrationToken) { this.registrationToken = registrationToken; }
    public void setLanIp(String lanIp) { this.lan_ip = lanIp; }
}
