package unnamed;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Address;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Route to a server: target address, proxy and socket address.
 */
public final class Route3 {
	public final Address address;
	public final Proxy proxy;
	public final InetSocketAddress socketAddress;

	/**
	 * Each argument is checked for null before it is stored.
	 */
	public Route3(Address address, Proxy proxy, InetSocketAddress socketAddress) {
		Intrinsics.checkNotNull(address, "address");
		Intrinsics.checkNotNull(proxy, "proxy");
		Intrinsics.checkNotNull(socketAddress, "socketAddress");
		this.address = address;
		this.proxy = proxy;
		this.socketAddress = socketAddress;
	}

	/**
	 * Returns the {@link Address} of this route.
	 */
	public final Address address() {
		return address;
	}

	/**
	 * Returns the {@link Proxy} of this route.
	 */
	public final Proxy proxy() {
		return proxy;
	}

	/** True when the address has an SSL socket factory and the proxy is HTTP. */
	public final boolean requiresTunnel() {
		// An HTTPS target reached through an HTTP proxy has to be tunnelled through that proxy.
		return address.sslSocketFactory() != null && proxy.type() == Proxy.Type.HTTP;
	}

	public final InetSocketAddress socketAddress() {
		return socketAddress;
	}

	public boolean equals(Object other) {
		if (other instanceof Route3) {
			Route3 that = (Route3) other;
			return Intrinsics.areEqual(that.address, address)
					&& Intrinsics.areEqual(that.proxy, proxy) && Intrinsics.areEqual(that.socketAddress, socketAddress);
		}
		return false;
	}

	/**
	 * Uses the same three fields as equals, so equal routes hash alike.
	 */
	public int hashCode() {
		int result = 17;
		result = 31 * result + address.hashCode();
		result = 31 * result + proxy.hashCode();
		result = 31 * result + socketAddress.hashCode();
		return result;
	}

	public String toString() {
		// Shows only the socket address, not the proxy or address.
		return "Route{" + socketAddress + "}";
	}
}
