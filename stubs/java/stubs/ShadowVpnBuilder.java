/*
 * Unlike Android, establish() here never returns null for an app that isn't prepared, and
 * addAddress also takes host names, resolving them where Android throws IllegalArgumentException.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the VPN interface, a device Robolectric doesn't have: a shadow of
 * VpnService.Builder, in force for every run through robolectric.properties. addAddress(String)
 * hands on to the InetAddress form (Android's numeric parser is missing here), and establish()
 * opens a real descriptor on a temporary file. The last interface made is kept for a look.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static List<String> lastAddresses = new ArrayList<>();
    public static ParcelFileDescriptor lastInterface;

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> addresses = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        addresses.add(address);
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        lastAddresses = new ArrayList<>(addresses);
        lastInterface = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return lastInterface;
    }
}
