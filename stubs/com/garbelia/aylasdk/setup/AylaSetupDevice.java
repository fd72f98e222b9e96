// Stand-in for the Ayla SDK's AylaSetupDevice.
package com.garbelia.aylasdk.setup;

import com.garbelia.aylasdk.AylaDevice;

public class AylaSetupDevice {
    String dsn;
    private AylaDevice.RegistrationType registrationType;

    public String getDsn() { return dsn; }
    public AylaDevice.RegistrationType getRegistrationType() { return registrationType; }
    public void setRegistrationType(AylaDevice.RegistrationType registrationType) { this.registrationType = registrationType; }
}
