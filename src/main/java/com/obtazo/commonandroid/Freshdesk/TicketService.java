/*
 * Retrofit interface for ticket creation (JSON or multipart with attachments), update, listing,
 * single view, conversation listing and adding notes. The list calls return the whole Response so
 * callers can read the paging link header, which FreshdeskHelper.getNextLinkQueryMap turns into
 * the next queryMap.
 */
package com.obtazo.commonandroid.Freshdesk;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The help desk's ticket REST calls (API v2), relative to the base URL TicketMethods sets.
 */
public interface TicketService {
    @POST("api/v2/tickets")
    Observable<TicketEntity> createTicket(@Body TicketEntity ticket);

    /**
     * The PartMap gives the plain fields and each list adds its elements as parts of their own;
     * parts must already carry their names, as TicketEntity and Utility.prepareFilePart build
     * them.
     */
    @Multipart
    @POST("api/v2/tickets")
    Observable<TicketEntity> createTicketWithAttachment(@PartMap Map<String, RequestBody> fields,
                                                       @Part List<MultipartBody.Part> attachments,
                                                       @Part List<MultipartBody.Part> ccEmails,
                                                       @Part List<MultipartBody.Part> tags);

    @PUT("api/v2/tickets/{id}")
    Observable<TicketEntity> updateTicket(@Path("id") String id, @Body TicketEntity ticket);

    /**
     * queryMap holds paging and filter parameters, e.g. page and per_page.
     */
    @GET("api/v2/tickets")
    Observable<Response<List<TicketEntity>>> getTickets(@QueryMap Map<String, Object> queryMap);

    @GET("api/v2/tickets/{id}")
    Observable<TicketEntity> viewTicket(@Path("id") String id);

    @GET("api/v2/tickets/{id}/conversations")
    Observable<Response<List<ConversationEntity>>> getConversationsByTicketId(@Path("id") Long ticketId,
                                                                             @QueryMap Map<String, Object> queryMap);

    @POST("api/v2/tickets/{id}/notes")
    Observable<ConversationEntity> createNote(@Path("id") Long ticketId, @Body ConversationEntity note);
}
