/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.event.proxy;

/** The proxy is stopping. */
public final class ProxyShutdownEvent {}
