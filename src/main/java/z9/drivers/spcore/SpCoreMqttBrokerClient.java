package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Transport layer for the SP-Core MQTT head end: one broker connection for
 * the hub, with one {@link SpCoreMqttTransport} registered per UNID.
 * Inbound messages on {@code spcore/+/d2c} are handed to the transport of
 * the topic's UNID; for a UNID without a registered transport,
 * {@link #messageArrived} first offers it to the {@link UnknownUnidAcceptor},
 * if one is set, and drops the message if still no transport is registered.
 *
 * <p>Threading: {@link #register}/{@link #unregister} may run on worker
 * threads; {@link #transportsByUnid} is a concurrent map.
 */
@Obfuscate
public class SpCoreMqttBrokerClient implements MqttPublisher, MqttCallbackExtended
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
			SpCoreMqttBrokerClient.class, "z9.drivers.spcore", "SpCoreMqttBrokerClient");

	/** The inbound topics of all controllers. */
	private static final String INBOUND_TOPIC_FILTER = "spcore/+/d2c";

	@NonNull
	private final MqttClient client;
	private final int qos;
	private final String hubUsername;
	private final String hubPassword;

	/** Transport of each registered UNID. */
	private final ConcurrentMap<String, SpCoreMqttTransport> transportsByUnid = new ConcurrentHashMap<> ();

	/** Consulted for inbound messages whose UNID has no registered transport. */
	private volatile UnknownUnidAcceptor unknownUnidAcceptor;

	public SpCoreMqttBrokerClient (@NonNull String brokerUrl, @NonNull String clientId, int qos) throws IOException
	{
		this (brokerUrl, clientId, qos, null, null);
	}

	/**
	 * @param hubUsername hub user for the broker session, or null for no auth
	 * @param hubPassword hub user password, or null for none
	 */
	public SpCoreMqttBrokerClient (@NonNull String brokerUrl, @NonNull String clientId, int qos,
			String hubUsername, String hubPassword) throws IOException
	{
		this.qos = qos;
		this.hubUsername = hubUsername;
		this.hubPassword = hubPassword;

		try
		{
			// MemoryPersistence keeps in-flight QoS state only in memory, so it does not survive a
			// process restart.
			client = new MqttClient (brokerUrl, clientId, new MemoryPersistence ());
		}
		catch (MqttException e)
		{
			throw new IOException (e);
		}
	}

	/**
	 * Connects to the broker and subscribes to {@code spcore/+/d2c}.
	 */
	public void connect () throws IOException
	{
		try
		{
			// Set before connect so that messages delivered right after the subscribe below
			// already reach messageArrived.
			client.setCallback (this);

			MqttConnectOptions opts = new MqttConnectOptions ();
			opts.setCleanSession (true);
			opts.setAutomaticReconnect (true);
			// An empty username counts as no authentication; the password is sent only together
			// with a username.
			if ((hubUsername != null) && !hubUsername.isEmpty ())
			{
				opts.setUserName (hubUsername);
				if (hubPassword != null)
				{
					opts.setPassword (hubPassword.toCharArray ());
				}
			}

			client.connect (opts);
			// "+" matches exactly one topic level: spcore/1234/d2c is delivered, spcore/a/b/d2c is
			// not. Subscribed with the qos given to the constructor.
			client.subscribe (INBOUND_TOPIC_FILTER, qos);
		}
		catch (MqttException e)
		{
			throw new IOException (e);
		}
	}

	/**
	 * Sets the acceptor consulted for UNIDs with no registered transport.
	 */
	public void setUnknownUnidAcceptor (UnknownUnidAcceptor acceptor)
	{
		unknownUnidAcceptor = acceptor;
	}

	/**
	 * Wires the given UNID to the given transport.
	 */
	public void register (@NonNull String unid, @NonNull SpCoreMqttTransport transport)
	{
		// Replaces any transport already registered for the UNID.
		transportsByUnid.put (unid, transport);
	}

	/**
	 * Removes the mapping, but only if the transport is unchanged.
	 */
	public boolean unregister (@NonNull String unid, @NonNull SpCoreMqttTransport transport)
	{
		// Two-argument remove: an old transport unregistering late cannot remove a newer transport
		// registered for the same UNID.
		return transportsByUnid.remove (unid, transport);
	}

	// ---------------------------------------------------------------------
	// MqttPublisher (outbound)
	// ---------------------------------------------------------------------

	@Override
	public void publish (@NonNull String topic, @NonNull byte[] payload, int qos) throws IOException
	{
		try
		{
			MqttMessage m = new MqttMessage (payload);
			// Uses the per-call qos, which shadows the qos field used for the subscription.
			m.setQos (qos);
			client.publish (topic, m);
		}
		catch (MqttException e)
		{
			throw new IOException (e);
		}
	}

	// ---------------------------------------------------------------------
	// MqttCallback (inbound, called on the paho client thread)
	// ---------------------------------------------------------------------

	@Override
	public void messageArrived (String topic, MqttMessage message)
	{
		String unid = SpCoreMqttTopics.unidFromInbound (topic);
		// A topic from which no UNID can be read skips the acceptor and is dropped.
		SpCoreMqttTransport transport = (unid == null) ? null : transportsByUnid.get (unid);

		if ((transport == null) && (unid != null))
		{
			// Read once into a local, so a concurrent setUnknownUnidAcceptor cannot swap it
			// between the check and the call.
			UnknownUnidAcceptor acceptor = unknownUnidAcceptor;
			if (acceptor != null)
			{
				// The acceptor may register a transport for the UNID.
				acceptor.accept (unid);
				// Looked up again because the acceptor may have registered a transport. The
				// acceptor runs on the Paho callback thread, so inbound delivery waits while it
				// runs.
				transport = transportsByUnid.get (unid);
			}
		}

		if (transport == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("messageArrived: no transport for topic " + topic + " (unid=" + unid + ") and not accepted; dropping");
			}
			return;
		}
		if (transport.isClosed())
		{
			// The transport is closed but not yet unregistered.
			logger.info ("messageArrived: transport for unid " + unid
					+ " is closed and not yet unregistered (its worker is stopping); dropping message from topic " + topic);
			return;
		}

		try
		{
			// Only IOException is caught; in Paho an exception thrown out of messageArrived shuts
			// the connection down.
			transport.onInboundPayload (message.getPayload ());
		}
		catch (IOException e)
		{
			// Malformed frame: log and keep the connection up.
			logger.warn ("messageArrived: failed to parse/queue payload for unid " + unid + ": " + e);
		}
	}

	@Override
	public void connectionLost (Throwable cause)
	{
		// automatic reconnect is armed; connectComplete subscribes again.
		logger.info ("connectionLost: " + cause);
	}

	@Override
	public void connectComplete (boolean reconnect, String serverURI)
	{
		// The clean session of an automatic reconnect has lost the subscription made in connect.
		if (reconnect)
		{
			try
			{
				client.subscribe (INBOUND_TOPIC_FILTER, qos);
			}
			catch (MqttException e)
			{
				logger.warn ("connectComplete: subscribe after reconnect to " + serverURI + " failed: " + e);
			}
		}
	}

	@Override
	public void deliveryComplete (IMqttDeliveryToken token)
	{
		// Nothing to do.
	}

	public void close () throws IOException
	{
		try
		{
			// close() after disconnect releases the client; this instance cannot be connected
			// again afterwards. It is forced when the disconnect fails.
			try
			{
				if (client.isConnected ())
				{
					client.disconnect ();
				}
			}
			finally
			{
				client.close (true);
			}
		}
		catch (MqttException e)
		{
			throw new IOException (e);
		}
	}

	/**
	 * Called for an inbound message whose UNID has no registered
	 * {@link SpCoreMqttTransport}; may register one for that UNID.
	 */
	@FunctionalInterface
	public interface UnknownUnidAcceptor
	{
		void accept(@NonNull String unid);
	}

}
