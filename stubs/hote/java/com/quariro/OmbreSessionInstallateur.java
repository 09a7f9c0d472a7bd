/*
 * Remplaçant d'une session de l'installateur de paquets d'Android, sous Robolectric : la session
 * remise (commit) attend la réponse du joueur au lieu de réussir d'elle-même ; l'hôte la donne
 * par Hote.installateur, à travers l'IntentSender remis, comme Android.
 */
package com.quariro;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class OmbreSessionInstallateur extends ShadowPackageInstaller.ShadowSession {

    /** Le destinataire de la réponse de la dernière session remise, null avant. */
    static volatile IntentSender remise;

    @Implementation
    @Override
    protected void commit(IntentSender destinataire) {
        // Unlike Android, which installs the session's package and reports back through the
        // IntentSender, this commit only records the receiver and sends nothing.
        remise = destinataire;
    }
}
