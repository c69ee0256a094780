package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;

import z9.util.UnobfuscatedLoggerFactory;

/**
 * Authentication and authorization of the embedded broker. The hub user logs in with the hub password and
 * may read and write every topic. Any other user is a controller whose username is its unid and whose password
 * is its own secret; it may write only its inbound topic and read only its command topic.
 */
public class SpCoreMqttBrokerAuth implements IAuthenticator, IAuthorizatorPolicy
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            SpCoreMqttBrokerAuth.class, "z9.drivers.spcore", "SpCoreMqttBrokerAuth");

    @NonNull
    private final String hubUsername;
    @NonNull
    private final byte[] hubPassword;
    /** Secret of a controller unid, or null when it has none. */
    @NonNull
    private final Function<String, String> controllerSecret;

    public SpCoreMqttBrokerAuth(@NonNull String hubUsername, @NonNull String hubPassword,
            @NonNull Function<String, String> controllerSecret)
    {
        this.hubUsername = hubUsername;
        this.hubPassword = hubPassword.getBytes(StandardCharsets.UTF_8);
        this.controllerSecret = controllerSecret;
    }

    @Override
    public boolean checkValid(String clientId, String username, byte[] password)
    {
        if (username == null || password == null)
        {
            return false;
        }
        if (hubUsername.equals(username))
        {
            return MessageDigest.isEqual(hubPassword, password);
        }
        if (!SpCoreMqttTopics.isValidUnid(username))
        {
            return false;
        }
        String secret;
        try
        {
            secret = controllerSecret.apply(username);
        }
        catch (RuntimeException e)
        {
            logger.warn("checkValid: unable to resolve the secret of unid " + username + ": " + e, e);
            return false;
        }
        if (secret == null || secret.isBlank())
        {
            logger.info("checkValid: refusing unid " + username + " (clientId " + clientId + "): no secret");
            return false;
        }
        boolean valid = MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), password);
        if (!valid)
        {
            logger.info("checkValid: refusing unid " + username + " (clientId " + clientId + "): wrong secret");
        }
        return valid;
    }

    @Override
    public boolean canWrite(Topic topic, String user, String client)
    {
        if (isHub(user))
        {
            return true;
        }
        return SpCoreMqttTopics.isValidUnid(user) && topic.equals(new Topic(SpCoreMqttTopics.inboundTopic(user)));
    }

    @Override
    public boolean canRead(Topic topic, String user, String client)
    {
        if (isHub(user))
        {
            return true;
        }
        return SpCoreMqttTopics.isValidUnid(user) && topic.equals(new Topic(SpCoreMqttTopics.commandTopic(user)));
    }

    private boolean isHub(@CheckForNull String user)
    {
        return hubUsername.equals(user);
    }
}
