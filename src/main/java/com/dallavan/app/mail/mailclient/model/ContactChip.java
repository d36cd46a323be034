/*
 * Adapts a Person to the material chips library's ChipInterface, so a contact can appear as a chip
 * with its name, email, optional id, avatar URI and phone.
 */
package com.dallavan.app.mail.mailclient.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.pchmn.materialchips.model.ChipInterface;

public class ContactChip extends Person implements ChipInterface {

    private String id = null;
    private Uri avatarUri = null;
    private String phone = null;

    public ContactChip(Person item) {
        super(item.getName(), item.getEmail());
    }

    public ContactChip(String name, String email) {
        super(name, email);
    }

    public ContactChip(String id, Uri avatarUri, String name, String email, String phone) {
        super(name, email);
        this.id = id;
        this.avatarUri = avatarUri;
        this.phone = phone;
    }

    @Override
    public Object getId() {
        // A chip made by either of the first two constructors has no id, so its email serves as
        // the id.
        return this.id == null ? getEmail() : this.id;
    }

    @Override
    public Uri getAvatarUri() {
        return this.avatarUri;
    }

    @Override
    public Drawable getAvatarDrawable() {
        return null;
    }

    @Override
    public String getLabel() {
        // Shows the name, or the email when the name is null.
        return getName() == null ? getEmail() : getName();
    }

    @Override
    public String getInfo() {
        // Null unless the five-argument constructor set a phone.
        return this.phone;
    }
}
