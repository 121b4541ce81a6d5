/*
 * Gson model for conversation entries; when Gson honours @Expose, only body and private are
 * written in a request, while id, body_text, incoming and created_at are only read from responses.
 */
package com.obtazo.commonandroid.Freshdesk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One answer or note of a ticket's conversation; a note the app adds is public.
 */
public class ConversationEntity {
    @Expose(serialize = false)
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("body")
    private String body;
    @Expose(serialize = false)
    @SerializedName("body_text")
    private String bodyText;
    @Expose
    @SerializedName("private")
    private boolean isPrivate;
    @Expose(serialize = false)
    @SerializedName("incoming")
    private boolean incoming;
    @Expose(serialize = false)
    @SerializedName("created_at")
    private String createdAt;

    public ConversationEntity() {
    }

    public ConversationEntity(String body) {
        this.body = body;
    }

    public long getId() {
        return id;
    }

    public String getBodyText() {
        // A note built here has no body_text until the server returns one, so body stands in.
        return bodyText != null ? bodyText : body;
    }

    public boolean isIncoming() {
        return incoming;
    }
}
