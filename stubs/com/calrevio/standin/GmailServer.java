/*
 * Stand-in for the Gmail API server (gmail/v1), which can't be reached here: a small working
 * mailbox server on loopback for the requests this app makes through the real
 * google-api-services-gmail client. Mailboxes come from JSON files of messages in Gmail's own
 * format; every change it makes is recorded in the mailbox's history.
 */
package com.calrevio.standin;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;
import com.google.api.services.gmail.model.Draft;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryLabelAdded;
import com.google.api.services.gmail.model.HistoryLabelRemoved;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.HistoryMessageDeleted;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListDraftsResponse;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Profile;
import com.google.api.services.gmail.model.Thread;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GmailServer {

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final Pattern PATH = Pattern.compile("/gmail/v1/users/([^/]+)/(\\w+)(?:/([^/]+))?(?:/(\\w+))?(?:/([^/]+))?");
    private static final List<String> SYSTEM_LABELS = Arrays.asList("INBOX", "SPAM", "TRASH", "UNREAD",
            "STARRED", "IMPORTANT", "SENT", "DRAFT", "CHAT", "CATEGORY_PERSONAL", "CATEGORY_SOCIAL",
            "CATEGORY_PROMOTIONS", "CATEGORY_UPDATES", "CATEGORY_FORUMS");

    /** A mailbox file: the account, its own labels, its messages and drafts. */
    public static class MailboxFile extends GenericJson {
        @Key public String emailAddress;
        @Key public List<Label> labels;
        @Key public List<Message> messages;
        @Key public List<Draft> drafts;
    }

    /** One account's mail and the history of its changes. */
    public static class Mailbox {
        final String email;
        final Map<String, Label> labels = new LinkedHashMap<>();
        final Map<String, Message> messages = new LinkedHashMap<>();
        final Map<String, String> attachments = new HashMap<>();
        final List<Draft> drafts;
        final List<History> history = new ArrayList<>();
        long historyId = 1000;
        long oldestHistoryId = 1000;
        int outageStatus;

        Mailbox(MailboxFile file) {
            email = file.emailAddress;
            for (String id : SYSTEM_LABELS) {
                labels.put(id, new Label().setId(id).setName(id).setType("system")
                        .setLabelListVisibility("labelShow").setMessageListVisibility("show"));
            }
            if (file.labels != null) {
                for (Label label : file.labels) {
                    labels.put(label.getId(), label.setType("user"));
                }
            }
            drafts = file.drafts != null ? file.drafts : new ArrayList<Draft>();
            // The newest message is dated now and the others keep their distance to it, so a
            // shipped mailbox stays within the app's week of kept mail.
            long newest = 0;
            for (Message message : file.messages) {
                newest = Math.max(newest, message.getInternalDate());
            }
            long shift = System.currentTimeMillis() - newest;
            for (Message message : file.messages) {
                message.setInternalDate(message.getInternalDate() + shift);
                add(message);
            }
        }

        /** Adds a message, moving inline attachment data behind an attachment id. */
        synchronized Message add(Message message) {
            message.setHistoryId(BigInteger.valueOf(historyId));
            storeAttachments(message.getId(), message.getPayload());
            messages.put(message.getId(), message);
            return message;
        }

        private void storeAttachments(String messageId, MessagePart part) {
            if (part == null) {
                return;
            }
            MessagePartBody body = part.getBody();
            if (part.getFilename() != null && !part.getFilename().isEmpty() && body != null && body.getData() != null) {
                String attachmentId = messageId + "." + part.getPartId();
                attachments.put(attachmentId, body.getData());
                body.setSize(Base64.decodeBase64(body.getData()).length).setAttachmentId(attachmentId).setData(null);
            }
            if (part.getParts() != null) {
                for (MessagePart child : part.getParts()) {
                    storeAttachments(messageId, child);
                }
            }
        }

        synchronized History record(Message message) {
            History entry = new History().setId(BigInteger.valueOf(++historyId))
                    .setMessages(Collections.singletonList(ref(message)));
            message.setHistoryId(BigInteger.valueOf(historyId));
            history.add(entry);
            return entry;
        }

        /** Delivers a new message, as mail arriving. */
        public synchronized void deliver(Message message) {
            add(message);
            record(message).setMessagesAdded(Collections.singletonList(new HistoryMessageAdded().setMessage(ref(message))));
        }

        /** How many messages of the thread the mailbox holds. */
        public synchronized int threadCount(String threadId) {
            Thread thread = thread(threadId);
            return thread == null ? 0 : thread.getMessages().size();
        }

        /** Answers every request with this HTTP status, as Gmail does while failing; 0 serves again. */
        public synchronized void setOutage(int status) {
            outageStatus = status;
        }

        /** Drops the history kept so far, as Gmail does after a while: older start ids get 404. */
        public synchronized void expireHistory() {
            history.clear();
            oldestHistoryId = historyId;
        }

        /**
         * Label ids are added with no check that such a label exists, whereas Gmail rejects an
         * unknown label id with 400.
         */
        synchronized Message modify(Message message, List<String> add, List<String> remove) {
            List<String> ids = new ArrayList<>(message.getLabelIds() != null ? message.getLabelIds() : new ArrayList<String>());
            List<String> added = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (String id : add != null ? add : new ArrayList<String>()) {
                if (!ids.contains(id)) {
                    ids.add(id);
                    added.add(id);
                }
            }
            for (String id : remove != null ? remove : new ArrayList<String>()) {
                if (ids.remove(id)) {
                    removed.add(id);
                }
            }
            message.setLabelIds(ids);
            if (!added.isEmpty()) {
                record(message).setLabelsAdded(Collections.singletonList(
                        new HistoryLabelAdded().setMessage(ref(message)).setLabelIds(added)));
            }
            if (!removed.isEmpty()) {
                record(message).setLabelsRemoved(Collections.singletonList(
                        new HistoryLabelRemoved().setMessage(ref(message)).setLabelIds(removed)));
            }
            return message;
        }

        synchronized void delete(Message message) {
            messages.remove(message.getId());
            record(message).setMessagesDeleted(Collections.singletonList(new HistoryMessageDeleted().setMessage(ref(message))));
        }

        /** Threads, newest first, with a message carrying every label asked for. */
        synchronized List<Thread> threads(List<String> labelIds, boolean includeSpamTrash) {
            Map<String, Thread> threads = new LinkedHashMap<>();
            List<Message> sorted = new ArrayList<>(messages.values());
            sorted.sort(Comparator.comparing(Message::getInternalDate).reversed());
            boolean spamTrashAsked = includeSpamTrash || labelIds.contains("SPAM") || labelIds.contains("TRASH");
            for (Message message : sorted) {
                List<String> ids = message.getLabelIds() != null ? message.getLabelIds() : new ArrayList<String>();
                if (ids.containsAll(labelIds) && (spamTrashAsked || !(ids.contains("SPAM") || ids.contains("TRASH")))
                        && !threads.containsKey(message.getThreadId())) {
                    threads.put(message.getThreadId(), new Thread().setId(message.getThreadId())
                            .setSnippet(message.getSnippet()).setHistoryId(message.getHistoryId()));
                }
            }
            return new ArrayList<>(threads.values());
        }

        synchronized Thread thread(String threadId) {
            List<Message> list = new ArrayList<>();
            for (Message message : messages.values()) {
                if (threadId.equals(message.getThreadId())) {
                    list.add(message);
                }
            }
            if (list.isEmpty()) {
                return null;
            }
            list.sort(Comparator.comparing(Message::getInternalDate));
            Message last = list.get(list.size() - 1);
            return new Thread().setId(threadId).setSnippet(last.getSnippet()).setHistoryId(last.getHistoryId()).setMessages(list);
        }

        synchronized Label labelWithCounts(Label label) {
            int total = 0, unread = 0;
            List<String> threads = new ArrayList<>(), unreadThreads = new ArrayList<>();
            for (Message message : messages.values()) {
                List<String> ids = message.getLabelIds();
                if (ids != null && ids.contains(label.getId())) {
                    total++;
                    if (!threads.contains(message.getThreadId())) threads.add(message.getThreadId());
                    if (ids.contains("UNREAD")) {
                        unread++;
                        if (!unreadThreads.contains(message.getThreadId())) unreadThreads.add(message.getThreadId());
                    }
                }
            }
            return label.clone().setMessagesTotal(total).setMessagesUnread(unread)
                    .setThreadsTotal(threads.size()).setThreadsUnread(unreadThreads.size());
        }

        private static Message ref(Message message) {
            return new Message().setId(message.getId()).setThreadId(message.getThreadId()).setLabelIds(message.getLabelIds());
        }
    }

    private final Map<String, Mailbox> mailboxes = new HashMap<>();
    private final HttpServer server;

    /** Starts serving the given mailbox files on a free loopback port. */
    public GmailServer(File... mailboxFiles) throws IOException {
        for (File file : mailboxFiles) {
            try (InputStream in = new FileInputStream(file)) {
                MailboxFile mailbox = JSON.fromInputStream(in, StandardCharsets.UTF_8, MailboxFile.class);
                mailboxes.put(mailbox.emailAddress, new Mailbox(mailbox));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL for the Gmail client, e.g. "http://127.0.0.1:41234/". */
    public String getRootUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public Mailbox getMailbox(String email) {
        return mailboxes.get(email);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // read to its end, so the connection can carry the next request
            byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            // The user id must equal a loaded mailbox's address, so the alias me, which Gmail
            // accepts for the signed-in user, gets 404 in this stub.
            Mailbox mailbox = path.matches() ? mailboxes.get(URLDecoder.decode(path.group(1), "UTF-8")) : null;
            // Any Authorization header value passes in this stub, whereas Gmail checks the token
            // and answers 401 when it is not valid.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                error(exchange, 401, "Login Required");
            } else if (mailbox == null) {
                error(exchange, 404, "Not Found");
            } else {
                answer(exchange, mailbox, path, query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException | IOException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, Mailbox mailbox, Matcher path, Map<String, List<String>> query, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String collection = path.group(2);
        String id = path.group(3);
        String action = path.group(4);
        synchronized (mailbox) {
            if (mailbox.outageStatus != 0) {
                error(exchange, mailbox.outageStatus, "Backend Error");
            } else if ("profile".equals(collection)) {
                int threads = mailbox.threads(new ArrayList<String>(), true).size();
                send(exchange, new Profile().setEmailAddress(mailbox.email).setMessagesTotal(mailbox.messages.size())
                        .setThreadsTotal(threads).setHistoryId(BigInteger.valueOf(mailbox.historyId)));
            } else if ("labels".equals(collection)) {
                if (id == null) {
                    send(exchange, new ListLabelsResponse().setLabels(new ArrayList<>(mailbox.labels.values())));
                } else if (mailbox.labels.containsKey(id)) {
                    send(exchange, mailbox.labelWithCounts(mailbox.labels.get(id)));
                } else {
                    error(exchange, 404, "Not Found");
                }
            } else if ("threads".equals(collection)) {
                if (id == null) {
                    List<String> labelIds = query.containsKey("labelIds") ? query.get("labelIds") : new ArrayList<String>();
                    List<Thread> all = mailbox.threads(labelIds, "true".equals(first(query, "includeSpamTrash")));
                    // The page token is a plain offset and maxResults has no upper limit in this
                    // stub, while Gmail gives opaque tokens and caps maxResults at 500; the q
                    // search parameter is ignored here, unlike Gmail.
                    int from = first(query, "pageToken") != null ? Integer.parseInt(first(query, "pageToken")) : 0;
                    int max = first(query, "maxResults") != null ? Integer.parseInt(first(query, "maxResults")) : 100;
                    int to = Math.min(all.size(), from + max);
                    // The estimate here is always the exact count of matching threads.
                    ListThreadsResponse response = new ListThreadsResponse().setResultSizeEstimate((long) all.size());
                    if (from < to) {
                        response.setThreads(all.subList(from, to));
                    }
                    if (to < all.size()) {
                        response.setNextPageToken(String.valueOf(to));
                    }
                    send(exchange, response);
                } else {
                    Thread thread = mailbox.thread(id);
                    if (thread == null) {
                        error(exchange, 404, "Not Found");
                    } else {
                        // The format parameter is ignored for threads and messages alike, so full
                        // messages always come back, whereas Gmail also serves minimal, metadata
                        // and raw forms.
                        send(exchange, thread);
                    }
                }
            } else if ("history".equals(collection)) {
                long start = Long.parseLong(first(query, "startHistoryId"));
                if (start < mailbox.oldestHistoryId) {
                    error(exchange, 404, "Requested entity was not found.");
                    return;
                }
                String labelId = first(query, "labelId");
                List<History> found = new ArrayList<>();
                for (History entry : mailbox.history) {
                    Message message = entry.getMessages().get(0);
                    Message stored = mailbox.messages.get(message.getId());
                    List<String> labels = stored != null ? stored.getLabelIds() : message.getLabelIds();
                    if (entry.getId().longValue() > start && (labelId == null || (labels != null && labels.contains(labelId)))) {
                        found.add(entry);
                    }
                }
                int from = first(query, "pageToken") != null ? Integer.parseInt(first(query, "pageToken")) : 0;
                // Pages here hold at most 100 entries and the maxResults and historyTypes
                // parameters are ignored, whereas Gmail honours both.
                int to = Math.min(found.size(), from + 100);
                ListHistoryResponse response = new ListHistoryResponse().setHistoryId(BigInteger.valueOf(mailbox.historyId));
                if (from < to) {
                    response.setHistory(found.subList(from, to));
                }
                if (to < found.size()) {
                    response.setNextPageToken(String.valueOf(to));
                }
                send(exchange, response);
            } else if ("drafts".equals(collection)) {
                // Any request under drafts, with an id or without, gets the whole list unpaged in
                // this stub, whereas Gmail pages drafts.list and answers drafts.get with the one
                // draft asked for.
                ListDraftsResponse response = new ListDraftsResponse();
                if (!mailbox.drafts.isEmpty()) {
                    response.setDrafts(mailbox.drafts);
                }
                send(exchange, response);
            } else if ("messages".equals(collection) && id != null) {
                Message message = mailbox.messages.get(id);
                if (message == null) {
                    error(exchange, 404, "Not Found");
                } else if ("attachments".equals(action)) {
                    String data = mailbox.attachments.get(path.group(5));
                    if (data == null) {
                        error(exchange, 404, "Not Found");
                    } else {
                        send(exchange, new MessagePartBody().setData(data).setSize(Base64.decodeBase64(data).length));
                    }
                } else if ("modify".equals(action)) {
                    ModifyMessageRequest request = JSON.fromString(new String(body, StandardCharsets.UTF_8), ModifyMessageRequest.class);
                    send(exchange, Mailbox.ref(mailbox.modify(message, request.getAddLabelIds(), request.getRemoveLabelIds())));
                } else if ("trash".equals(action)) {
                    send(exchange, Mailbox.ref(mailbox.modify(message, Collections.singletonList("TRASH"), Collections.singletonList("INBOX"))));
                } else if ("untrash".equals(action)) {
                    send(exchange, Mailbox.ref(mailbox.modify(message, Collections.singletonList("INBOX"), Collections.singletonList("TRASH"))));
                } else if (action == null && "DELETE".equals(method)) {
                    mailbox.delete(message);
                    exchange.sendResponseHeaders(204, -1);
                } else if (action == null) {
                    send(exchange, message);
                } else {
                    error(exchange, 404, "Not Found");
                }
            } else {
                // Requests such as messages.list or sending a message get 404 in this stub,
                // whereas Gmail serves them.
                error(exchange, 404, "Not Found");
            }
        }
    }

    private static Map<String, List<String>> query(String rawQuery) throws IOException {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    private static void send(HttpExchange exchange, Object body) throws IOException {
        write(exchange, 200, JSON.toString(body));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        // Every status but 404 gets the reason invalid in this stub, whereas Gmail gives its own
        // reasons, such as required for a missing login or backendError for a failing backend.
        write(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message)
                + ",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + (code == 404 ? "notFound" : "invalid")
                + "\",\"message\":" + JSON.toString(message) + "}]}}");
    }

    private static void write(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
