/*
 * Wraps a Retrofit ticket service in one lazily built singleton, with network logging, one-minute
 * timeouts and a Gson converter that only maps fields marked with @Expose. Callers either take a
 * bare Observable from the get...Observable methods and schedule and subscribe it themselves, or
 * call createTicket or getTickets, which run the request on the io scheduler and deliver to the
 * given Observer on the Android main thread. Ticket creation sends a plain body when there are no
 * attachments and a multipart body when there are. The two paging methods read each response's
 * link header and append the request for the next page, so pages arrive in order until a response
 * has no link.
 */
package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.obtazo.commonandroid.HttpLogInterceptor;
import com.obtazo.commonandroid.Utility;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class TicketMethods {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "TicketMethods";

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed instance.
     */
    private static volatile TicketMethods instance = null;
    private Retrofit mRetrofit;
    private TicketService mTicketService;

    /**
     * Private, so getInstance is the only way to build the object; everything here is set up once
     * and reused by all calls.
     */
    private TicketMethods(){
        HttpLogInterceptor httpLogInterceptor = new HttpLogInterceptor();
        // The interceptor is added at network level, and connect, read and write each get the same
        // one-minute timeout.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(httpLogInterceptor)
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .build();

        // Fields without @Expose are skipped both when sending and when parsing, and the Rx call
        // adapter lets service methods return Observable. The base URL comes from the
        // freshdesk.url system property read once here, so changing the property after the first
        // getInstance has no effect.
        mRetrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create())
                )
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(System.getProperty("freshdesk.url", "https://helpdesk.example/"))
                .build();
        // Single service proxy used by every request method below.
        mTicketService = mRetrofit.create(TicketService.class);
    }

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each building one.
     */
    public static TicketMethods getInstance() {
        if (instance == null) {
            synchronized (TicketMethods.class) {
                if (instance == null)
                    instance = new TicketMethods();
            }
        }
        return instance;
    }

    /**
     * Returns null for a null ticket, so callers must check before subscribing. A null or empty
     * list takes the plain createTicket path; any other list uses the multipart endpoint, even if
     * every URI later yields no part and the attachment list ends up empty.
     */
    public Observable<TicketEntity> getCreateTicketObservable(Context context, TicketEntity ticket, List<Uri> attachmentUris){
        if(ticket == null){
            return null;
        }
        if(attachmentUris == null || attachmentUris.size() == 0) {
            return mTicketService.createTicket(ticket);
        }else {
            // The file parts are built now, on the calling thread, not when the returned
            // Observable is subscribed.
            List<MultipartBody.Part> fileMultipartBodyList = getFileMultipartBody(context, attachmentUris);
            return mTicketService.createTicketWithAttachment(
                    ticket.toRequestBodyMap(),
                    fileMultipartBodyList,
                    ticket.getCCEmailsRequestBodyList(),
                    ticket.getTagsRequestBodyList()
            );
        }
    }

    /**
     * The ticket id is turned into the path string with String.valueOf; a null ticket gives null
     * instead of an Observable.
     */
    public Observable<TicketEntity> getUpdateTicketObservable(TicketEntity ticket){
        if(ticket != null){
            return mTicketService.updateTicket(String.valueOf(ticket.getId()), ticket);
        }
        return null;
    }

    /**
     * Subscribes right away and reports through the given Observer. A null ticket returns without
     * touching the observer, onSubscribe or doFinally.
     */
    public void createTicket(
            Context context,
            Observer<TicketEntity> observer,
            TicketEntity ticket,
            List<Uri> attachmentUris,
            Consumer<? super Disposable> onSubscribe,
            Action doFinally
    ){
        if(ticket == null){
            return;
        }
        if(attachmentUris == null || attachmentUris.size() == 0) {
            // The request runs on io and results come back on the main thread; doOnSubscribe fires
            // when the subscription starts and doFinally after completion, error or disposal.
            mTicketService
                    .createTicket(ticket)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(onSubscribe)
                    .doFinally(doFinally)
                    .subscribe(observer);
        }else {
            // URIs are read into parts here on the caller's thread before the io scheduler takes
            // over.
            List<MultipartBody.Part> fileMultipartBodyList = getFileMultipartBody(context, attachmentUris);
            mTicketService
                    .createTicketWithAttachment(
                            ticket.toRequestBodyMap(),
                            fileMultipartBodyList,
                            ticket.getCCEmailsRequestBodyList(),
                            ticket.getTagsRequestBodyList()
                    )
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(onSubscribe)
                    .doFinally(doFinally)
                    .subscribe(observer);
        }
    }

    /**
     * Every file part is sent under this same form field name.
     */
    private final String KEY_ATTACHMENT = "attachments[]";
    /**
     * Keeps input order and drops any URI for which Utility.prepareFilePart returns null, so the
     * list can be shorter than the input or empty.
     */
    private List<MultipartBody.Part> getFileMultipartBody(Context context, List<Uri> attachmentUris){
        List<MultipartBody.Part> fileMultipartBodyList = new ArrayList<>();
        for (Uri uri : attachmentUris){
            MultipartBody.Part filePart = Utility.prepareFilePart(context, uri, KEY_ATTACHMENT);
            if(filePart == null){
                continue;
            }
            fileMultipartBodyList.add(filePart);
        }
        return fileMultipartBodyList;
    }

    /**
     * Same scheduling as createTicket; the Response wrapper keeps the headers, which the paging
     * methods rely on.
     */
    public void getTickets(
            Observer<Response<List<TicketEntity>>> observer,
            Map<String, Object> queryMap,
            Consumer<? super Disposable> onSubscribe,
            Action doFinally
    ){
        mTicketService
                .getTickets(queryMap)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(onSubscribe)
                .doFinally(doFinally)
                .subscribe(observer);
    }

    /**
     * One page only, with no scheduling applied.
     */
    public Observable<Response<List<TicketEntity>>> getTicketsObservable(
            Map<String, Object> queryMap
    ){
        return mTicketService
                .getTickets(queryMap);
    }

    /**
     * Unscheduled; the caller picks the threads.
     */
    public Observable<TicketEntity> getViewTicketObservable(String id){
       return mTicketService.viewTicket(id);
    }

    /**
     * Each page becomes itself followed by a recursive call for the next page. For example, page 1
     * with a link header emits page 1, then subscribes the request built from that link; if page 2
     * has no link, it is emitted and the stream completes after two items.
     */
    public Observable<Response<List<TicketEntity>>> getAllTicketsObservable(
            Map<String, Object> queryMap
    ){
        return mTicketService
                .getTickets(queryMap)
                .concatMapDelayError(new Function<Response<List<TicketEntity>>, ObservableSource<? extends Response<List<TicketEntity>>>>() {
                    @Override
                    public ObservableSource<? extends Response<List<TicketEntity>>> apply(Response<List<TicketEntity>> listResponse) throws Exception {
                        //if have another link, use recursion to get next page
                        //while there's no next link for no more page
                        try{
                            // A missing or empty header means this is the last page.
                            String links = listResponse.headers().get("link");
                            if(links == null || TextUtils.isEmpty(links)){
                                return Observable.just(listResponse);
                            }else{
                                // The helper turns the header into the query map for the next
                                // request.
                                Map<String, Object> nextQueryMap = FreshdeskHelper.getInstance().getNextLinkQueryMap(links);
                                return Observable.just(listResponse).concatWith(getAllTicketsObservable(nextQueryMap));
                            }
                        }catch (Exception e){
                            // The error is logged here as well as sent down the stream.
                            Log.e(TAG, "getTicketsObservable exception:" + e.getMessage());
                            // The current page is still emitted; the stream then fails with the
                            // exception.
                            return Observable.just(listResponse).concatWith(Observable.<Response<List<TicketEntity>>>error(e));
                        }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    // Only logs; the error still reaches the subscriber.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, throwable.getMessage());
                    }
                });
    }

    /**
     * The ticket id stays the same on every recursive request; only the query map changes from
     * page to page.
     */
    public Observable<Response<List<ConversationEntity>>> getConversationsByTicketIdObservable(
            Long ticketId,
            Map<String, Object> queryMap
    ){
        // Same paging as getAllTicketsObservable, but without a try/catch. An exception while
        // reading the link header fails the whole stream.
        return mTicketService
                .getConversationsByTicketId(ticketId, queryMap)
                .concatMapDelayError(new Function<Response<List<ConversationEntity>>, ObservableSource<? extends Response<List<ConversationEntity>>>>() {
                    @Override
                    public ObservableSource<? extends Response<List<ConversationEntity>>> apply(Response<List<ConversationEntity>> listResponse) throws Exception {
                        //if have another link, use recursion to get next page
                        //while there's no next link for no more page
                        String links = listResponse.headers().get("link");
                        if(links == null || TextUtils.isEmpty(links)){
                            return Observable.just(listResponse);
                        }else{
                            Map<String, Object> nextQueryMap = FreshdeskHelper.getInstance().getNextLinkQueryMap(links);
                            // The next page's request is only subscribed after this page has been
                            // emitted, because concatWith waits for the first source to complete.
                            return Observable.just(listResponse).concatWith(getConversationsByTicketIdObservable(ticketId, nextQueryMap));
                        }
                    }
                });
    }

    /**
     * Posts a note to the given ticket; the caller subscribes and schedules it.
     */
    public Observable<ConversationEntity> getCreateNoteObservable(
            Long ticketId,
            ConversationEntity conversationEntity
    ){
        return mTicketService
                .createNote(ticketId, conversationEntity);
    }
}
