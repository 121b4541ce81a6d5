/*
 * Gson model and multipart converter for help-desk tickets. A ticket without files is sent as
 * JSON; with files, toRequestBodyMap supplies the scalar fields and the two list getters supply
 * the repeated cc_emails[] and tags[] parts, which TicketService.createTicketWithAttachment takes
 * alongside the attachments.
 */
package com.obtazo.commonandroid.Freshdesk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * A help-desk ticket as the REST API sends and takes it (JSON, or multipart fields when files go
 * with it). A new ticket is open (status 2) with low priority (1).
 */
public class TicketEntity {
    /**
     * Each scalar field goes as a UTF-8 plain-text part.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    @Expose(serialize = false)
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("subject")
    private String subject;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("status")
    private int status = 2;
    @Expose
    @SerializedName("priority")
    private int priority = 1;
    @Expose
    @SerializedName("cc_emails")
    private List<String> ccEmails;
    @Expose
    @SerializedName("tags")
    private List<String> tags;
    @Expose(serialize = false)
    @SerializedName("created_at")
    private String createdAt;

    public TicketEntity() {
    }

    /**
     * Leaves ccEmails null, so no cc_emails[] parts are sent; status and priority keep their
     * defaults.
     */
    public TicketEntity(String name, String email, String subject, String description, List<String> tags) {
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.description = description;
        this.tags = tags;
    }

    public long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The plain fields as multipart form fields; the lists go as their own parts.
     */
    public Map<String, RequestBody> toRequestBodyMap() {
        // Null strings are left out rather than sent as empty parts; status and priority are
        // always present since ints cannot be null.
        Map<String, RequestBody> map = new HashMap<>();
        put(map, "name", name);
        put(map, "email", email);
        put(map, "subject", subject);
        put(map, "description", description);
        put(map, "status", String.valueOf(status));
        put(map, "priority", String.valueOf(priority));
        return map;
    }

    public List<MultipartBody.Part> getCCEmailsRequestBodyList() {
        return toParts("cc_emails[]", ccEmails);
    }

    public List<MultipartBody.Part> getTagsRequestBodyList() {
        return toParts("tags[]", tags);
    }

    private static void put(Map<String, RequestBody> map, String key, String value) {
        if (value != null) {
            map.put(key, RequestBody.create(TEXT, value));
        }
    }

    /**
     * One part per value under the same key, e.g. tags ["a", "b"] gives two "tags[]" parts; a null
     * list gives an empty list of parts.
     */
    private static List<MultipartBody.Part> toParts(String key, List<String> values) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                parts.add(MultipartBody.Part.createFormData(key, value));
            }
        }
        return parts;
    }
}
