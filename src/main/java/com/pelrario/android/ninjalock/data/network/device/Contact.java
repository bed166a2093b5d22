/*
 * Holds one contact or group entry. parse fills the scalar fields from a JSON object, and copy
 * builds a clone whose two sub lists are new lists of element copies. clone delegates to copy, so
 * both give the same depth of copy. parse leaves extraInfo, icon, subContacts, subGroups and note
 * untouched, so a parsed Contact has null lists until a caller sets them.
 */
package com.pelrario.android.ninjalock.data.network.device;

import android.graphics.Bitmap;

import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public final class Contact implements Cloneable
{

    public int id;
    public String ninjaId;
    public String contactInfo;
    public String description;
    public String displayName;
    public String gateApiPass;
    public String groupInviteCode;
    public boolean isGroup;
    public String mailAddress;
    public String telNumber;


    public String extraInfo;

    public Bitmap icon;

    public ArrayList<Contact> subContacts;
    public ArrayList<Device> subGroups;
    public String note;

    /**
     * Reads each key in turn into a new Contact. If any read throws, the exception goes to
     * Guard.reset and the Contact is returned with only the fields read before the failure set.
     */
    public static Contact parse(final JSONObject json)
    {
        final Contact c = new Contact();
        try
        {
            c.id = JsonHelper.readInt(json, "id"); 
            c.ninjaId = JsonHelper.readString(json, "ninjaID"); 
            c.contactInfo = JsonHelper.readString(json, "contactInfo"); 
            c.description = JsonHelper.readString(json, "description"); 
            c.displayName = JsonHelper.readString(json, "displayName"); 
            c.gateApiPass = JsonHelper.readString(json, "gateApiPass"); 
            c.groupInviteCode = JsonHelper.readString(json, "groupInviteCode"); 
            c.isGroup = JsonHelper.readBoolean(json, "isGroup"); 
            c.mailAddress = JsonHelper.readString(json, "mailAddress"); 
            c.telNumber = JsonHelper.readString(json, "telNumber");
        }
        catch (Exception ex)
        {
            Guard.reset();
        }
        return c;
    }
    
    @Override
    public final Object clone()
    {
        return copy();
    }
    /**
     * Returns a clone whose sub lists are copied element by element
    */
    public final Contact copy()
    {
        Contact copy = null;
        try
        {
            // Object.clone copies every field by reference, so the strings and icon stay shared
            // with this object, and only the two lists below are rebuilt with copies of each
            // element.
            copy = (Contact)super.clone();

            // deep it
            copy.subContacts = new ArrayList<Contact>();
            for(final Contact contact : subContacts)
                copy.subContacts.add(contact.copy());

            copy.subGroups = new ArrayList<Device>();
            for(final Device device : subGroups)
                copy.subGroups.add(device.copy());
        }
        catch(Exception ex)
        {
            Guard.reset();
        }
        return copy;
    }
}
