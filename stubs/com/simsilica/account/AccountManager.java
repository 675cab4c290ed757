// Stand-in for the account manager. A PLAIN SIGN-IN STAND-IN, not a real authentication service:
// accounts (user id, random salt, SHA-256 of salt+password) are kept in <dir>/accounts.json so
// they survive a restart; the one credential type is "password", sent by the client as the
// plain password and checked against the stored hash.
package com.simsilica.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountManager {

    static Logger log = LoggerFactory.getLogger(AccountManager.class);

    public static final String PASSWORD = "password";

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File file;
    private final Map<String, Stored> accounts;

    private static class Stored {
        String salt;
        String hash;
    }

    public AccountManager( File dir ) {
        dir.mkdirs();
        this.file = new File(dir, "accounts.json");
        Map<String, Stored> loaded = null;
        if( file.exists() ) {
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                loaded = gson.fromJson(json, new TypeToken<TreeMap<String, Stored>>(){}.getType());
            } catch( IOException e ) {
                throw new UncheckedIOException("Error reading:" + file, e);
            }
        }
        this.accounts = loaded != null ? loaded : new TreeMap<>();
        log.info("Loaded " + accounts.size() + " accounts from:" + file);
    }

    public List<String> getCredentialTypes() {
        return new ArrayList<>(Arrays.asList(PASSWORD));
    }

    public synchronized Account createAccount( String userId, Map<String, Object> info ) throws IOException {
        if( userId == null || userId.trim().isEmpty() ) {
            throw new IllegalArgumentException("No user id");
        }
        if( accounts.containsKey(userId) ) {
            throw new IllegalArgumentException("User already exists:" + userId);
        }
        String password = password(info);
        Stored s = new Stored();
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        s.salt = HexFormat.of().formatHex(salt);
        s.hash = hash(s.salt, password);
        accounts.put(userId, s);
        save();
        log.info("Created account:" + userId);
        return new Account(userId);
    }

    /** The challenge salt is not used: the client sends the plain password. */
    public synchronized Account login( String userId, String salt, Map<String, Object> credentials ) {
        Stored s = accounts.get(userId);
        if( s == null ) {
            throw new IllegalArgumentException("Unknown user:" + userId);
        }
        byte[] expected = s.hash.getBytes(StandardCharsets.UTF_8);
        byte[] given = hash(s.salt, password(credentials)).getBytes(StandardCharsets.UTF_8);
        if( !MessageDigest.isEqual(expected, given) ) {
            throw new SecurityException("Wrong password for:" + userId);
        }
        return new Account(userId);
    }

    private static String password( Map<String, Object> info ) {
        Object p = info == null ? null : info.get(PASSWORD);
        if( p instanceof char[] ) {
            p = new String((char[])p);
        }
        if( !(p instanceof String) || ((String)p).isEmpty() ) {
            throw new IllegalArgumentException("No password supplied");
        }
        return (String)p;
    }

    private static String hash( String salt, String password ) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException("No SHA-256", e);
        }
    }

    private void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), gson.toJson(accounts).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
