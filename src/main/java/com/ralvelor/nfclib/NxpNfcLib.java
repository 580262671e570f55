package com.ralvelor.nfclib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.classic.MFClassicReader;
import com.ralvelor.nfclib.defaultimpl.TaplinxStrings;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * The library's entry point: registers the host activity (the licence check), runs NFC foreground
 * dispatch for it and detects the type of a tapped card.
 */
public class NxpNfcLib {

    /** The key pair registerActivity was given: the package key and the offline key. */
    static final String[] licenseKeys = new String[2];
    /** Set by RemoteConfigManager when the key pair or the offline signature is accepted. */
    static volatile boolean licenseVerified;
    /** Set by RemoteConfigManager when too many verifications failed. */
    static volatile boolean retryLimitReached;
    static String extraInfo;
    static String versionInfo;

    private static NxpNfcLib instance;

    private Activity activity;
    private NfcAdapter nfcAdapter;
    private boolean registered;
    private CustomModules customModules;

    private NxpNfcLib() {
    }

    public static synchronized NxpNfcLib getInstance() {
        if (instance == null) {
            instance = new NxpNfcLib();
        }
        return instance;
    }

    /**
     * Registers the activity that receives the tapped cards and verifies the key pair. Any failure
     * of the verification leaves the library unregistered and is thrown as NxpNfcLibException.
     */
    public void registerActivity(Activity activity, String packageKey, String offlineKey) {
        this.activity = activity;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        licenseKeys[0] = packageKey;
        licenseKeys[1] = offlineKey;
        licenseVerified = false;
        registered = true;
        try {
            RemoteConfigManager manager = new RemoteConfigManager();
            manager.initSslTrust();
            manager.init(activity, offlineKey);
        } catch (NxpNfcLibException e) {
            licenseVerified = false;
            throw e;
        } catch (Throwable e) {
            licenseVerified = false;
            throw new NxpNfcLibException(TaplinxStrings.REG_FAILED_AFTER_FREE_TRAIL, e);
        }
    }

    /** True only for a registered activity whose licence was verified. */
    public boolean isActivityRegistered() {
        return registered && activity != null && licenseVerified && !retryLimitReached;
    }

    public void startForeGroundDispatch() {
        NfcAdapter adapter = adapter();
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void stopForeGroundDispatch() {
        adapter().disableForegroundDispatch(activity);
    }

    private NfcAdapter adapter() {
        if (activity == null || nfcAdapter == null) {
            throw new NxpNfcLibException(TaplinxStrings.ACCESS_FOR_MODULE_NOT_ALLOWED + NfcAdapter.class.getSimpleName());
        }
        return nfcAdapter;
    }

    /**
     * Detects the type of the card the intent carries. The modules bound to that card are then
     * handed out by getCustomModules() for the factories.
     */
    public CardType getCardType(Intent intent) {
        Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            throw new NxpNfcLibException(TaplinxStrings.TAG_IS_NULL);
        }
        ReaderList readers = new ReaderList();
        IReader reader;
        IsoDep isoDep = IsoDep.get(tag);
        NfcA nfcA = NfcA.get(tag);
        if (isoDep != null) {
            reader = new IsoDepReader(isoDep, nfcA == null ? null : nfcA.getAtqa(), nfcA == null ? -1 : nfcA.getSak());
            readers.addListener(new DesFireCardTypeReader());
            readers.addListener(new PlusCardTypeReader());
        } else if (nfcA != null) {
            MifareClassic classic = MifareClassic.get(tag);
            reader = classic != null ? new MFClassicReader(classic) : new NfcAReader(nfcA);
            readers.addListener(new CloneCheckReader());
            readers.addListener(new PlusSl1CardTypeReader());
            readers.addListener(new ClassicCardDetector());
            readers.addListener(new CardTypeDetector2());
        } else if (NfcV.get(tag) != null) {
            reader = new NfcVReader(NfcV.get(tag));
            readers.addListener(new ICodeCardTypeReader());
        } else {
            return CardType.UnknownCard;
        }
        CustomModules modules = new CustomModules();
        modules.setTransceive(new AndroidApduHandler(reader));
        customModules = modules;
        return new CardTypeDetector().withModules(modules).withTag(tag).detect(readers);
    }

    public CustomModules getCustomModules() {
        return customModules;
    }
}
