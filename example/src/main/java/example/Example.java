/*
 * Runs job files against local hosts for forms, lists, reports, web APIs, tasks and sign-in, and
 * prints a transcript of what a user would see. main reads each file, replaces its date
 * placeholders and hands the text to run through a fresh class loader, so every static in the
 * loaded classes starts over. run(JSONObject) first calls load, which fills the store, metadata,
 * settings, plug-in bindings and local services from the job's sections. It then walks the steps,
 * sending each to the first branch whose key it holds, and carries the current form, report and
 * list from one step to the next. After each step it appends the new mails, the new messages and
 * the form's new log lines, stops the services at the end and both prints and returns the
 * transcript.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.schedule.api.JobInfo;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.LoginHost;
import stubs.host.Metadata;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.host.TaskHost;
import stubs.host.WebApiHost;

/**
 * The start: does the host's part for one job file and prints what a user would see.
 * Usage: {@code java example.Example example/jobs/shipmentplan.json}. The job file's format is in the README.
 */
public class Example {
    /** Local replacements of outside services started for the running job (stopped at its end). */
    private static final List<Object> SERVICES = new ArrayList<>();
    /** Lists opened from a form ("openShown" of a list), by the form host of their view. */
    private static final Map<FormHost, ListHost> LISTS = new IdentityHashMap<>();

    /**
     * Each job runs in its own URLClassLoader whose parent is the platform loader, so the
     * application's classes load again and their statics start empty. The default time zone and
     * the system properties are put back after every file, because load changes both from the
     * job's "properties" section.
     */
    public static void main(String[] args) throws Exception {
        // With no file argument the program writes a usage line to stderr and exits with status 2,
        // before any class loader is made.
        if (args.length == 0) {
            System.err.println("usage: Example <job.json> ...");
            System.exit(2);
        }
        ClassLoader start = Example.class.getClassLoader();
        // On Java 9 and later the application class loader is not a URLClassLoader, so the class
        // path is rebuilt from java.class.path instead.
        URL[] classPath = start instanceof URLClassLoader ? ((URLClassLoader) start).getURLs() : classPath();
        TimeZone zone = TimeZone.getDefault();
        // The clone is taken before any job runs. main restores a fresh clone of it after each
        // file, so the saved copy itself is never handed to System and stays unchanged.
        Properties properties = (Properties) System.getProperties().clone();
        for (String file : args) {
            // Date placeholders are replaced here, before run loads the job. They therefore use
            // the JVM's starting time zone, not a "user.timezone" set by the job.
            String text = dates(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            // each job in classes of its own, as in a JVM of its own: settings the parts read once, their caches and the
            // stand-in's counters start anew (the embedded database's driver registered for these classes first)
            try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
                // Code that loads classes through the thread's context loader then finds the job's
                // copies of the classes, not the ones the start loader holds.
                Thread.currentThread().setContextClassLoader(loader);
                Class.forName("org.h2.Driver", true, loader);
                // forName with initialize true loads and initialises Example again inside the new
                // loader, so this call reaches that copy's static run(String) with fresh SERVICES
                // and LISTS. Anything run throws comes out wrapped in an InvocationTargetException
                // and ends main. The try-with-resources block closes the loader once the job
                // returns.
                Class.forName(Example.class.getName(), true, loader).getMethod("run", String.class).invoke(null, text);
            }
            TimeZone.setDefault(zone);
            System.setProperties((Properties) properties.clone());
        }
    }

    /** The JVM's class path (the start run by java -cp). */
    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        // The entries are split on the platform path separator. Path.toUri adds a trailing slash
        // for a directory that exists, and URLClassLoader needs that slash to read the entry as a
        // directory rather than as a jar.
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Paths.get(path).toUri().toURL());
        }
        return urls.toArray(new URL[0]);
    }

    /** Runs the job of a job file's text and returns what it printed. */
    public static String run(String job) {
        // fastjson parses the whole file as one object. Text that is not a JSON object fails here
        // with a fastjson exception, before any step runs.
        return run(JSON.parseObject(job));
    }

    /**
     * The job file's text with "${today}" / "${today-N}" / "${today+N}" (the run day, yyyy-MM-dd), "${month}" /
     * "${month-N}" / "${month+N}" (its month, yyyy-MM) and "${year}" / "${year-N}" / "${year+N}" replaced.
     */
    private static String dates(String text) {
        // Group 1 is the unit and the optional group 2 is a signed whole-number offset. With the
        // run day D, "${today-3}" becomes D minus three days as yyyy-MM-dd, "${month+1}" becomes
        // the following month as yyyy-MM and "${year}" becomes the current year. Any other
        // "${...}" text stays as it is, for the property replacement done later.
        Matcher m = Pattern.compile("\\$\\{(today|month|year)([+-]\\d+)?}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Integer.parseInt accepts a leading '+', so "+5" gives 5. An offset with too many
            // digits for an int throws NumberFormatException and aborts the file.
            int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            // appendReplacement treats '$' and '\' in the replacement as special, but these values
            // only hold digits and '-'. The year is a plain int sum, so "${year-1}" is just the
            // year before.
            m.appendReplacement(sb, m.group(1).equals("today") ? LocalDate.now().plusDays(n).toString()
                    : m.group(1).equals("month") ? YearMonth.now().plusMonths(n).toString() : String.valueOf(LocalDate.now().getYear() + n));
        }
        // appendTail copies the text after the last match. Text without any placeholder comes back
        // unchanged.
        return m.appendTail(sb).toString();
    }

    /** Runs one job and returns what it printed. */
    public static String run(JSONObject job) {
        StringBuilder out = new StringBuilder();
        // A job without a title starts straight with its first step line.
        if (job.containsKey("title")) {
            out.append("== ").append(job.getString("title")).append('\n');
        }
        // load runs before the steps are read, because the property replacement below uses system
        // properties that load sets, such as the addresses of started services.
        load(job);
        // The current form, report and list stay null until a step opens one. A step that acts on
        // one before that meets null, and the catch below prints that as an error line for the
        // step.
        FormHost form = null;
        ReportHost report = null;
        ListHost list = null;
        // For each form that opened a shown form, this holds its log size at that moment. "back"
        // then resumes that parent's log output where it left off instead of printing the whole
        // log again.
        Map<FormHost, Integer> resume = new IdentityHashMap<>();
        JSONArray steps = properties(job.getJSONArray("steps"));
        // Mails and messages already present before the first step are never printed. Both
        // counters advance after each step, so each step prints only what it added.
        int mails = EmailHandler.SENT.size();
        int notes = Settings.messages().size();
        // A job without "steps" runs none, but still prints nothing more than its title and then
        // stops its services.
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.append("-- step ").append(i + 1).append(' ').append(step.toJSONString()).append('\n');
            // before is the index in the current form's log where this step's output starts.
            // Branches that change the form set it to 0 to print the new form's whole log, or to
            // the log's size to skip lines that were already printed.
            int before = form == null ? 0 : form.log().size();
            try {
                // The branches are tested in order and the first key that matches wins. For
                // example, a step holding both "item" and "list" reaches the list branch only
                // because the item branch excludes "list", and a "closed" step with "plugin" is
                // taken before the other "closed" variants.
                if (step.containsKey("form")) {
                    form = open(step, form);
                    before = 0;
                } else if (step.containsKey("set")) {
                    if (step.containsKey("row")) {
                        // With "row" the value goes into that entry row through the three-argument
                        // setValue. Without it the two-argument form is used, with the value
                        // converted by value().
                        form.setValue(step.getString("set"), value(step), step.getIntValue("row"));
                    } else {
                        form.setValue(step.getString("set"), value(step));
                    }
                } else if (step.containsKey("importEntry")) {
                    // {"importEntry": {"entryKey": [{"id": .., "field": .., "subEntryKey": [...]}, ...]}}: the user imports entry rows
                    JSONObject data = step.getJSONObject("importEntry");
                    Map<String, List<Object>> rows = new LinkedHashMap<>();
                    // Each entry key keeps its own list of row objects, in the order data.keySet
                    // returns them. The lists are copied, so the host does not get the job's
                    // JSONArray.
                    data.keySet().forEach(k -> rows.put(k, new ArrayList<>(data.getJSONArray(k))));
                    form.importEntry(rows);
                } else if (step.containsKey("addRow")) {
                    // The transcript shows the row index that addRow returns, so later "set",
                    // "selectRow" or "deleteRow" steps can name that row.
                    out.append("row ").append(form.addRow(step.getString("addRow"))).append('\n');
                } else if (step.containsKey("deleteRow")) {
                    form.deleteRow(step.getString("deleteRow"), step.getIntValue("row"));
                } else if (step.containsKey("selectRow")) {
                    form.selectRow(step.getString("selectRow"), step.getIntValue("row"));
                } else if (step.containsKey("click")) {
                    form.click(step.getString("click"));
                } else if (step.containsKey("customEvent")) {
                    String key = step.getString("customEvent");
                    // "$pageId" stands for the open view's page id, which the job file cannot know
                    // in advance. Any other key is passed on as it is.
                    form.customEvent("$pageId".equals(key) ? form.getView().getPageId() : key,
                            step.getString("eventName"), step.getString("eventArgs"));
                } else if (step.containsKey("clientCallBack")) {
                    form.clientCallBack(step.getString("clientCallBack"));
                } else if (step.containsKey("item") && !step.containsKey("list")) {
                    // A toolbar item click on the current form. "operation" may be absent, and
                    // then the host receives null.
                    form.itemClick(step.getString("toolbar"), step.getString("item"), step.getString("operation"));
                } else if (step.containsKey("invoke")) {
                    // The operation's outcome is printed in the format that result() builds.
                    out.append(result(form.invokeOperation(step.getString("invoke"))));
                } else if (step.containsKey("closed") && step.containsKey("plugin")) {
                    closedTo(form, step);
                } else if (step.containsKey("closed") && step.get("returnData") instanceof JSONObject && step.containsKey("returnEntity")) {
                    // a dialog's field values (a map), converted as the fields of that form
                    DynamicObject values = Data.fromJson(step.getString("returnEntity"), step.getJSONObject("returnData"));
                    Store.fillRefs(values);
                    // The dialog's answer reaches the form as a map copied from the built row's
                    // values, not as the row itself.
                    form.closedCallBack(step.getString("closed"), new LinkedHashMap<>(values.getValues()));
                } else if (step.containsKey("closed")) {
                    // An array of objects becomes rows of the entity that returnEntity finds, and
                    // a "selectedRows" object becomes list-selected rows. Any other value is
                    // passed on as fastjson parsed it.
                    form.closedCallBack(step.getString("closed"),
                            returnData(step.get("returnData"), returnEntity(form, step)));
                } else if (step.containsKey("confirm")) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // MessageBoxResult constant. The step then prints that as its error.
                    form.confirm(step.getString("confirm"), MessageBoxResult.valueOf(step.getString("result")));
                } else if (step.containsKey("operate")) {
                    // An operation run directly on stored or inline rows, without any form. The
                    // current form stays as it is.
                    out.append(result(operate(step)));
                } else if (step.containsKey("report")) {
                    report = report(step);
                    form = report.form();
                    before = 0;
                    // getBoolean returns null when "search" is absent, so a report opens and
                    // searches unless the step says "search": false.
                    if (!Boolean.FALSE.equals(step.getBoolean("search"))) {
                        report.search();
                    }
                    out.append(reportPrint(report, step));
                } else if (step.containsKey("search")) {
                    report.search();
                    out.append(reportPrint(report, step));
                } else if (step.containsKey("list")) {
                    list = list(step);
                    out.append(list.print());
                    form = list.form();
                    // The list's rows are printed above. Log lines written while the list opened
                    // are skipped, and only lines from later steps on its form are shown.
                    before = form.log().size();
                } else if (step.containsKey("print")) {
                    out.append(form.report());
                    // Setting before to the log size keeps the log lines of this step from being
                    // echoed again after the form's report.
                    before = form.log().size();
                } else if (step.containsKey("runJobs")) {
                    // The dispatched jobs are read before they run, and each is paired with its
                    // outcome by id. A job with no entry in the result map is not printed, and a
                    // null entry means it finished without a throwable.
                    List<JobInfo> jobs = TaskHost.dispatched();
                    Map<String, Throwable> ran = TaskHost.runDispatched();
                    for (JobInfo j : jobs) {
                        if (ran.containsKey(j.getId())) {
                            out.append("job ").append(j.getTaskClassname()).append(' ').append(j.getParams()).append(": ")
                                    .append(ran.get(j.getId()) == null ? "done" : "error " + ran.get(j.getId())).append('\n');
                        }
                    }
                } else if (step.containsKey("task")) {
                    // map() gives an empty map when "params" is absent, so a task always receives
                    // a map.
                    TaskHost.run(step.getString("task"), map(step.getJSONObject("params")));
                    out.append("task done\n");
                } else if (step.containsKey("api")) {
                    // whole numbers reach a web API as Long, as the host's JSON request does
                    Map<String, Object> params = map(step.getJSONObject("params"));
                    // For example {"qty": 5} reaches the API as 5L. Long, BigDecimal and other
                    // values pass through unchanged.
                    params.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
                    ApiResult r = WebApiHost.callBillApi(step.getString("api"), params);
                    out.append("api ").append(json(r)).append('\n');
                } else if (step.containsKey("controller")) {
                    Object r = WebApiHost.call(step.getString("controller"), step.getString("path"),
                            map(step.getJSONObject("body")));
                    out.append("api ").append(json(r)).append('\n');
                } else if (step.containsKey("openShown")) {
                    // The parent's log size is recorded before the switch, so a later "back"
                    // prints only the parent's lines logged after this point.
                    resume.put(form, form.log().size());
                    form = openShown(form, step);
                    before = 0;
                    // openShown adds to LISTS only when the shown parameter is a list, so this
                    // check tells a list apart from a plain form.
                    if (LISTS.containsKey(form)) {
                        // a list the form showed: its rows, then the steps act on the list (its form)
                        out.append(LISTS.get(form).print());
                        before = form.log().size();
                    }
                } else if (step.containsKey("close")) {
                    // close returns false when a plug-in cancels it, and the form then stays
                    // current.
                    out.append(form.close() ? "closed\n" : "close cancelled\n");
                } else if (step.containsKey("back")) {
                    out.append(form.report());
                    form = form.closeToParent();
                    // If the parent has no resume entry, no old lines are printed: output starts
                    // at its current log size.
                    before = resume.getOrDefault(form, form.log().size());
                } else if (step.containsKey("call")) {
                    out.append(call(form, step)).append('\n');
                } else if (step.containsKey("show")) {
                    // The "show" check further down also keeps the form's log from being printed
                    // for this step.
                    out.append(show(step.getString("show"), step.getJSONArray("ids"))).append('\n');
                } else if (step.containsKey("push")) {
                    out.append(push(step.getJSONObject("push"), step.getJSONArray("ids")));
                } else if (step.containsKey("sso")) {
                    out.append(sso(step));
                } else {
                    out.append("error unknown step\n");
                }
            } catch (RuntimeException e) {
                out.append("error ").append(e).append('\n');
            }
            // mails and messages the step sent (the host's mail channel and message center)
            synchronized (EmailHandler.SENT) {
                for (int k = mails; k < EmailHandler.SENT.size(); k++) {
                    EmailInfo m = EmailHandler.SENT.get(k);
                    out.append("mail to ").append(m.getReceiver()).append(": ").append(m.getTitle()).append(" | ").append(m.getContent()).append('\n');
                }
                mails = EmailHandler.SENT.size();
            }
            for (int k = notes; k < Settings.messages().size(); k++) {
                // The entries are cast to MessageInfo, so any entry of another type in that list
                // throws ClassCastException here, outside the step's catch.
                MessageInfo m = (MessageInfo) Settings.messages().get(k);
                out.append("message to ").append(m.getUserIds()).append(": ").append(m.getTitle()).append(" | ").append(m.getContent()).append('\n');
            }
            notes = Settings.messages().size();
            // The log lines from index before up to the end are the ones this step added, or all
            // lines of a form that just opened.
            if (form != null && !step.containsKey("show")) {
                List<String> log = form.log();
                for (int k = before; k < log.size(); k++) {
                    out.append("  ").append(log.get(k)).append('\n');
                }
            }
        }
        if (form != null) {
            // The last current form's report closes the transcript.
            out.append(form.report());
        }
        // The services are stopped only when the steps loop ends normally. The transcript is then
        // printed in full and also returned to the caller.
        stopServices();
        System.out.print(out);
        return out.toString();
    }

    /** Rows in the store, app parameters and operation plug-ins, as the host's database and metadata would hold them. */
    private static void load(JSONObject job) {
        // Only "user.timezone" is taken from "properties" here. All the properties become system
        // properties later in this method.
        JSONObject zone = job.getJSONObject("properties");
        if (zone != null && zone.containsKey("user.timezone")) {
            // the default zone is read once at start-up: a job run in another zone sets it before its dates are read
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getString("user.timezone")));
        }
        // run is public and can be called more than once in one class loader, so every store,
        // cache and registry is emptied before this job's sections fill it.
        Store.clear();
        EntityMetadataCache.clear();
        CacheFactory.getCommonCacheFactory().clear();
        AppCache.clear();
        Operations.clear();
        Convert.clear();
        TaskHost.clear();
        JSONObject files = job.getJSONObject("files");
        if (files != null) {
            for (String path : files.keySet()) {
                Object f = files.get(path);
                // A file entry is either plain text, stored as UTF-8, or {"base64": ...}, stored
                // as the decoded bytes. The item's name is the part after the last '/', and a path
                // without '/' is its own name because lastIndexOf gives -1.
                byte[] bytes = f instanceof JSONObject ? Base64.getDecoder().decode(((JSONObject) f).getString("base64"))
                        : String.valueOf(f).getBytes(StandardCharsets.UTF_8);
                FileItem item = new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                        new ByteArrayInputStream(bytes));
                FileServiceFactory.getAttachmentFileService().upload(item);
            }
        }
        // "entityTypes": {"entity": {"basedata": true, "caption": "..", "fields": [["key", "caption", "type"], ...],
        // "entries": {"entry": {"caption": "..", "fields": [...]}}}}: entities as the designer's metadata describes them
        // (type: integer, long, decimal, boolean, text, date, a basedata entity or "[entity]" a multi-select one; none: untyped)
        JSONObject entityTypes = job.getJSONObject("entityTypes");
        if (entityTypes != null) {
            for (String entity : entityTypes.keySet()) {
                JSONObject t = entityTypes.getJSONObject(entity);
                // "basedata": true gives a basedata entity type and anything else a bill type. The
                // type is fully described before it is registered.
                MainEntityType type = t.getBooleanValue("basedata") ? new BasedataEntityType(entity) : new BillEntityType(entity);
                describe(type, t);
                EntityMetadataCache.register(type);
            }
        }
        JSONObject store = job.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                JSONArray rows = store.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    // Each stored row is built from its JSON by Data.fromJson under its entity's
                    // name and put in the store.
                    Store.put(Data.fromJson(entity, rows.getJSONObject(i)));
                }
            }
        }
        // "entryEntities": {"entity": "bill.entry"}: entities whose rows are the rows of a bill's entry (metadata over its table)
        JSONObject entryEntities = job.getJSONObject("entryEntities");
        if (entryEntities != null) {
            // The entry path is stored as text, such as "bill.entry".
            entryEntities.forEach((entity, billEntry) -> Store.entryEntity(entity, String.valueOf(billEntry)));
        }
        // "formControls": {"form": [{"attachmentPanel": "key", "name": "caption"}]}: controls of a form's runtime metadata
        Metadata.clear();
        JSONObject formControls = job.getJSONObject("formControls");
        if (formControls != null) {
            for (String formId : formControls.keySet()) {
                JSONArray controls = formControls.getJSONArray(formId);
                for (int i = 0; i < controls.size(); i++) {
                    JSONObject c = controls.getJSONObject(i);
                    if (c.containsKey("attachmentPanel")) {
                        Metadata.formControls(formId, new AttachmentPanelAp(c.getString("attachmentPanel"), c.getString("name")));
                    }
                }
            }
        }
        // "designer": {"forms": {"metadata id": {...}}, "apps": {"app id": "app number"}, "convertRules": [{"id", "name",
        // "source", "target"}], "ruleTree": [{"id", "name", "deleted", "children": [...]}]}: the designer's metadata
        JSONObject designer = job.getJSONObject("designer");
        if (designer != null) {
            JSONObject forms = designer.getJSONObject("forms");
            // Each missing section is treated as empty. For "convertRules" the null check sits in
            // the loop condition instead.
            for (String id : forms == null ? new ArrayList<String>() : forms.keySet()) {
                Metadata.designerMetadata(id, forms.getJSONObject(id));
            }
            JSONObject apps = designer.getJSONObject("apps");
            for (String id : apps == null ? new ArrayList<String>() : apps.keySet()) {
                Metadata.app(id, apps.getString(id));
            }
            JSONArray rules = designer.getJSONArray("convertRules");
            for (int i = 0; rules != null && i < rules.size(); i++) {
                JSONObject r = rules.getJSONObject(i);
                Metadata.convertRule(r.getString("id"), r.getString("name"), r.getString("source"), r.getString("target"));
            }
            if (designer.containsKey("ruleTree")) {
                // The given nodes become children of a synthetic root whose id and name are both
                // "root". Nested "children" arrays are built by recursion.
                CtRuleTreeNode root = new CtRuleTreeNode("root", "root");
                ruleNodes(root, designer.getJSONArray("ruleTree"));
                Metadata.ctRuleTree(root);
            }
        }
        // "sql": [{"sql": "insert into t (a, b) values (?, ?)", "params": [...]}]: rows of the tables raw SQL reads
        JSONArray sql = job.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            JSONArray ps = sql.getJSONObject(i).getJSONArray("params");
            // A statement without "params" runs with an empty parameter array.
            Store.sql(sql.getJSONObject(i).getString("sql"), ps == null ? new Object[0] : ps.toArray());
        }
        JSONArray rules = job.getJSONArray("convertRules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject r = rules.getJSONObject(i);
            // Each rule is registered by id, source and target. "entry" is a two-element array of
            // [source entry, target entry], and "map" pairs target fields with source fields as
            // text. A rule without "plugins" gets an empty plug-in array.
            Convert.Rule rule = Convert.register(r.getString("id"), r.getString("source"), r.getString("target"));
            if (r.containsKey("entry")) {
                rule.entry(r.getJSONArray("entry").getString(0), r.getJSONArray("entry").getString(1));
            }
            JSONObject map = r.getJSONObject("map");
            if (map != null) {
                map.forEach((k, v) -> rule.map(k, String.valueOf(v)));
            }
            JSONObject constants = r.getJSONObject("constants");
            if (constants != null) {
                constants.forEach(rule::constant);
            }
            if (r.containsKey("entryToBills")) {
                // one target bill per row of that source entry
                rule.entryToBills(r.getString("entryToBills"));
            }
            rule.plugins(strings(r.getJSONArray("plugins")));
        }
        JSONObject operations = job.getJSONObject("operations");
        if (operations != null) {
            for (String entity : operations.keySet()) {
                JSONObject ops = operations.getJSONObject(entity);
                for (String op : ops.keySet()) {
                    // Each operation key of an entity gets the array of plug-in class names listed
                    // for it.
                    Operations.register(entity, op, ops.getJSONArray(op).toArray(new String[0]));
                }
            }
        }
        // "operationTypes": {"entity": {"opKey": "audit" | {"type": "chargeoff", "srcIdField": "f", "values": {...}}}}: what an
        // operation of the entity does, as the host's metadata says (a charge-off saves a copy of each row with its id in
        // srcIdField and the given values)
        JSONObject opTypes = job.getJSONObject("operationTypes");
        for (String entity : opTypes == null ? new ArrayList<String>() : opTypes.keySet()) {
            JSONObject ops = opTypes.getJSONObject(entity);
            for (String op : ops.keySet()) {
                Object t = ops.get(op);
                // Only an object whose "type" is "chargeoff" is treated as a charge-off. Any other
                // value is stored as its text, so an object of another type is passed on as its
                // JSON string.
                if (t instanceof JSONObject && "chargeoff".equals(((JSONObject) t).getString("type"))) {
                    Operations.chargeoff(entity, op, ((JSONObject) t).getString("srcIdField"), ((JSONObject) t).getJSONObject("values"));
                } else {
                    Operations.type(entity, op, String.valueOf(t));
                }
            }
        }
        // "extensions": {"<extension interface>": {"<business key>": ["<implementation class>", ...]}} binds
        // extension-point implementations (PluginProxy) as the host's extension metadata would
        PluginProxy.clear();
        JSONObject extensions = job.getJSONObject("extensions");
        if (extensions != null) {
            for (String type : extensions.keySet()) {
                JSONObject keys = extensions.getJSONObject(type);
                for (String key : keys.keySet()) {
                    for (String impl : strings(keys.getJSONArray(key))) {
                        // Each implementation class is bound separately, so a business key can
                        // have several implementations, bound in array order.
                        register(type, key, impl);
                    }
                }
            }
        }
        JSONObject userSettings = job.getJSONObject("userSettings");
        if (userSettings != null) {
            for (String user : userSettings.keySet()) {
                JSONObject settings = userSettings.getJSONObject(user);
                for (String key : settings.keySet()) {
                    // The user key is parsed as a long, and a key that is not numeric throws
                    // NumberFormatException, which ends the job before any step runs.
                    Settings.userSetting(Long.parseLong(user), key, settings.getString(key));
                }
            }
        }
        // "iscFlows": {"flowNumber": {"input": {...result item...}}}: the integration cloud's flow service
        // (isc/iscb IscFlowService.execute(flowNumber, inputs)) runs the flow once per input and answers
        // {"output": {"result": [the item of each input]}}; an input the flow has no item for fails
        JSONObject flows = job.getJSONObject("iscFlows");
        if (flows != null) {
            // params[0] is the flow number and params[1] the collection of inputs. With flows
            // {"F1": {"A": {...}}}, running F1 on ["A", "B"] answers a result list of a copy of
            // A's item followed by a failure map with success false naming F1 and B. A flow number
            // that is not listed throws IllegalStateException.
            Settings.bizService("isc", "iscb", "IscFlowService", "execute", params -> {
                JSONObject flow = flows.getJSONObject(String.valueOf(params[0]));
                if (flow == null) {
                    throw new IllegalStateException("集成流程不存在：" + params[0]);
                }
                List<Object> result = new ArrayList<>();
                for (Object input : (Collection<?>) params[1]) {
                    JSONObject item = flow.getJSONObject(String.valueOf(input));
                    result.add(item != null ? new LinkedHashMap<>(item)
                            : new LinkedHashMap<>(Map.of("success", false, "message", params[0] + " 无此单据：" + input)));
                }
                // Map.of builds an immutable map that rejects nulls, so each level is copied into
                // a LinkedHashMap that callers can change.
                return new LinkedHashMap<>(Map.of("output", new LinkedHashMap<>(Map.of("result", result))));
            });
        }
        JSONObject properties = job.getJSONObject("properties");
        if (properties != null) {
            for (String key : properties.keySet()) {
                // These properties stay set for the rest of the job, and main puts the originals
                // back when the job ends.
                System.setProperty(key, properties.getString(key));
            }
        }
        // "services": {"jvm.property": {"server": "stubs.service.X", "data": {...}}} starts X(data) on a free
        // 127.0.0.1 port and points the property at it
        JSONObject services = job.getJSONObject("services");
        if (services != null) {
            for (String key : services.keySet()) {
                JSONObject service = services.getJSONObject(key);
                try {
                    // The service class is loaded through Example's own loader, which is the job's
                    // loader, and built with its JSONObject constructor. Its start() returns the
                    // text set as the property's value, usually its address. A reflection failure
                    // ends load with IllegalStateException.
                    Object server = Class.forName(service.getString("server")).getConstructor(JSONObject.class)
                            .newInstance(service.getJSONObject("data"));
                    System.setProperty(key, (String) server.getClass().getMethod("start").invoke(server));
                    // Each started server is kept so that stopServices can stop it at the end of
                    // run.
                    SERVICES.add(server);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot start " + service.getString("server"), e);
                }
            }
        }
        // app parameters may name a started service's address as "${jvm.property}"
        JSONObject appParams = job.getJSONObject("appParams");
        if (appParams != null) {
            // The object is wrapped in a one-element array so that properties() can do the
            // replacement. This runs after the services start, so their properties already exist.
            appParams = properties(new JSONArray(List.of(appParams))).getJSONObject(0);
            for (String app : appParams.keySet()) {
                JSONObject params = appParams.getJSONObject(app);
                for (String key : params.keySet()) {
                    // Parameter values are kept as fastjson parsed them, such as Integer,
                    // BigDecimal, String or JSON objects.
                    Settings.appParam(app, key, params.get(key));
                }
            }
        }
    }

    /** Caption, captioned fields (in the given order) and entries of an entity type. */
    private static void describe(EntityType type, JSONObject t) {
        if (t.containsKey("caption")) {
            type.setDisplayName(new LocaleString(t.getString("caption")));
        }
        JSONArray fields = t.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONArray f = fields.getJSONArray(i);
            // For example a type of "[unit]" gives a multi-select field of the entity "unit", with
            // the brackets removed by the substring.
            if (f.size() > 2 && f.getString(2).startsWith("[")) {
                // "[entity]": a multi-select basedata field of that entity
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(f.getString(2).substring(1, f.getString(2).length() - 1));
                m.setName(f.getString(0));
                m.setDisplayName(new LocaleString(f.getString(1)));
                type.addProperty(m);
                continue;
            }
            // A field with only a key and a caption has no type element and becomes an untyped
            // FieldProp.
            FieldProp p = fieldProp(f.size() > 2 ? f.getString(2) : null);
            if (p instanceof AmountProp && f.size() > 3) {
                ((AmountProp) p).setControlPropName(f.getString(3));
            }
            p.setName(f.getString(0));
            p.setDisplayName(new LocaleString(f.getString(1)));
            type.addProperty(p);
        }
        JSONObject entries = t.getJSONObject("entries");
        for (String key : entries == null ? new ArrayList<String>() : entries.keySet()) {
            // "tree": true makes the entry a tree entry type, otherwise the parent type creates
            // the entry type. The parent is set before the recursive describe, which also handles
            // entries nested in the entry.
            EntityType entry = entries.getJSONObject(key).getBooleanValue("tree") ? new TreeEntryType(key)
                    : (EntityType) type.newEntryType(key);
            entry.setParent(type);
            describe(entry, entries.getJSONObject(key));
            // The entry property is added only after its own fields and nested entries are in
            // place.
            type.addProperty(new EntryProp(key, entry));
        }
    }

    /** A field of the given type: integer, long, decimal, amount, boolean, text, date, or the entity of a basedata field (none: untyped). */
    private static FieldProp fieldProp(String type) {
        if (type == null) {
            return new FieldProp();
        }
        // The type names are matched case-sensitively. "Integer" is therefore not "integer", and
        // it falls to the default branch as the name of a basedata entity.
        switch (type) {
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "boolean":
                return new BooleanProp();
            case "text":
                return new TextProp();
            case "date":
                return new DateProp();
            case "billtype":
                BillTypeProp billType = new BillTypeProp();
                // A billtype field always refers to the fixed entity "bos_billtype".
                billType.setBaseEntityId("bos_billtype");
                return billType;
            default:
                BasedataProp p = new BasedataProp();
                // Any other type name is read as the entity of a basedata field.
                p.setBaseEntityId(type);
                return p;
        }
    }

    /**
     * Builds the rule tree depth-first, keeping the array order under each parent. "deleted" is
     * false when absent, and a node without "children" ends that branch.
     */
    private static void ruleNodes(CtRuleTreeNode parent, JSONArray nodes) {
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            CtRuleTreeNode node = new CtRuleTreeNode(n.getString("id"), n.getString("name"));
            node.setDeleted(n.getBooleanValue("deleted"));
            parent.addChild(node);
            ruleNodes(node, n.getJSONArray("children"));
        }
    }

    /**
     * Loads the extension interface by name, creates the implementation through
     * Operations.newInstance and binds it under the business key. An unknown interface name throws
     * IllegalArgumentException naming it, and the raw Class cast lets any interface type through
     * to PluginProxy.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(String type, String key, String impl) {
        try {
            PluginProxy.register((Class) Class.forName(type), key, Operations.newInstance(impl));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(type, e);
        }
    }

    /** A third-party sign-in ("sso": handler class, "fields": its deployment fields, "params": the login request's): its result, redirects and licence refusals. */
    private static String sso(JSONObject step) {
        // Field values reach the login handler as fastjson parsed them, while request parameters
        // are turned into strings first, as a login request carries them.
        LoginHost login = new LoginHost(step.getString("sso"));
        JSONObject fields = step.getJSONObject("fields");
        if (fields != null) {
            fields.forEach(login::field);
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> login.param(k, String.valueOf(v)));
        }
        login.signIn();
        return login.print();
    }

    /** A dialog closed with its CloseCallBack naming the step's "plugin" (class): only that plug-in is called back. */
    private static void closedTo(FormHost form, JSONObject step) {
        // The return data is converted exactly as in the plain "closed" step, and the callback is
        // recorded in the view's log. Only plug-ins whose class name equals "plugin" exactly
        // receive the event, so a name that matches none leaves just the log line.
        ClosedCallBackEvent e = new ClosedCallBackEvent(form.getView(),
                step.getString("closed"), returnData(step.get("returnData"), returnEntity(form, step)));
        form.getView().record("closedCallBack " + step.getString("closed") + " " + e.getReturnData());
        for (IFormPlugin p : form.getView().getPlugins()) {
            if (p.getClass().getName().equals(step.getString("plugin"))) {
                p.closedCallBack(e);
            }
        }
    }

    /**
     * Calls each started server's public stop() method, then empties the list so a later run in
     * the same loader has nothing left to stop.
     */
    private static void stopServices() {
        for (Object server : SERVICES) {
            try {
                server.getClass().getMethod("stop").invoke(server);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        SERVICES.clear();
    }

    /**
     * The host is set up in a fixed order before open: bill mode, plug-ins, controls, custom
     * params, app id, parent, page cache and data. open returns the host to use from then on.
     */
    @SuppressWarnings("unchecked")
    private static FormHost open(JSONObject step, FormHost current) throws RuntimeException {
        FormHost host = new FormHost(step.getString("form"));
        if (step.getBooleanValue("bill")) {
            host.bill();
        }
        host.plugins(strings(step.getJSONArray("plugins")));
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                Object c = controls.get(key);
                // A control is given either as a class name or as {"class": ..., "items": [...]}.
                // A class name without a package is looked up in kd.bos.form.control, as type()
                // does.
                String cls = c instanceof JSONObject ? ((JSONObject) c).getString("class") : (String) c;
                host.control(key, (Class<? extends Control>) type(cls));
                if (c instanceof JSONObject && ((JSONObject) c).containsKey("items")) {
                    // Items are added only after the control is registered, because getControl
                    // must already find it as a container.
                    Container container = host.getView().getControl(key);
                    for (String item : strings(((JSONObject) c).getJSONArray("items"))) {
                        container.addItem(new Control(item));
                    }
                }
            }
        }
        JSONObject params = step.getJSONObject("customParams");
        if (params != null) {
            params.forEach(host::customParam);
        }
        if (step.containsKey("appId")) {
            host.appId(step.getString("appId"));
        }
        if (step.getBooleanValue("parent") && current != null) {
            // opened from the current form (e.g. a new bill from its list), which is its parent view
            host.parent(current);
        }
        JSONObject cache = step.getJSONObject("pageCache");
        if (cache != null) {
            cache.forEach((k, v) -> host.pageCache(k, String.valueOf(v)));
        }
        // Inline "data" wins over "id". With neither, the form opens without any data handed to
        // the host.
        if (step.containsKey("data")) {
            DynamicObject data = Data.fromJson(step.getString("form"), step.getJSONObject("data"));
            Store.fillRefs(data);
            host.data(data);
        } else if (step.containsKey("id")) {
            // The id is read as a long, to match the keys of the stored rows.
            host.data(Store.get(step.getString("form"), step.getLong("id")));
        }
        return host.open();
    }

    /** The form the current one showed (index "openShown", -1 = the last), opened with its plug-ins as the current form. */
    @SuppressWarnings("unchecked")
    private static FormHost openShown(FormHost parent, JSONObject step) {
        // A negative index counts from the end: with three shown forms, -1 gives 2. An index out
        // of range throws IndexOutOfBoundsException, which the step prints as its error.
        int index = step.getIntValue("openShown");
        int i = index < 0 ? parent.shownForms().size() + index : index;
        if (parent.shownForms().get(i) instanceof ListShowParameter) {
            // a list the form showed (e.g. in a container): opened as a list whose parent view is the form
            ListHost list = new ListHost((ListShowParameter) parent.shownForms().get(i)).parent(parent)
                    .plugins(strings(step.getJSONArray("plugins")));
            JSONObject listControls = step.getJSONObject("controls");
            for (String key : listControls == null ? new ArrayList<String>() : listControls.keySet()) {
                list.control(key, (Class<? extends Control>) type(listControls.getString(key)));
            }
            // The key is the list's own form host, which the run loop compares by identity when it
            // looks up LISTS.
            LISTS.put(list.form(), list);
            return list.open().form();
        }
        if (step.getBooleanValue("jsonParams")) {
            // the host hands custom params to the new page as JSON: maps become JSONObjects (keys text), lists JSONArrays
            Map<String, Object> params = parent.shownForms().get(i).getCustomParams();
            // The round trip through JSON text, with non-string keys written as strings, turns an
            // integer key 1 into "1". It also turns nested maps and lists into JSONObjects and
            // JSONArrays.
            JSONObject json = JSON.parseObject(JSON.toJSONString(params, SerializerFeature.WriteNonStringKeyAsString));
            // The map is changed in place, so the show parameter itself holds the converted params
            // that the child reads.
            params.clear();
            params.putAll(json);
        }
        FormHost child = parent.openShown(i, strings(step.getJSONArray("plugins")));
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                child.control(key, (Class<? extends Control>) type(controls.getString(key)));
            }
        }
        // The child's controls are registered before it opens.
        return child.open();
    }

    /** A user action on a control through its driver method ("call": key, "method", "args"), with what it returns. */
    private static String call(FormHost form, JSONObject step) {
        // The first public method, inherited ones included, whose name and parameter count match
        // is invoked. If none matches, an IllegalArgumentException names the method, the argument
        // count and the control's class.
        Control control = form.control(step.getString("call"));
        String name = step.getString("method");
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        for (Method m : control.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                // An int[] parameter takes a JSON array of numbers. Every other parameter is cast
                // to its declared type by fastjson's TypeUtils.
                values[i] = types[i] == int[].class ? args.getJSONArray(i).stream().mapToInt(o -> ((Number) o).intValue()).toArray()
                        : TypeUtils.castToJavaBean(args.get(i), types[i]);
            }
            try {
                Object r = m.invoke(control, values);
                // Other collections are copied into a list, and each element is converted by
                // Data.toJson into a JSONArray. A DynamicObjectCollection is left to Data.toJson
                // as a whole.
                if (r instanceof Collection && !(r instanceof DynamicObjectCollection)) {
                    r = new JSONArray(new ArrayList<>(((Collection<?>) r)).stream().map(Data::toJson)
                            .collect(Collectors.toList()));
                }
                // A void method prints only its name. Otherwise the result is printed as JSON
                // after "->".
                return "call " + step.getString("call") + "." + name + (m.getReturnType() == void.class ? "" : " -> " + json(r instanceof JSONArray ? r : Data.toJson(r)));
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    // A RuntimeException from the control is rethrown as it is, so the step's
                    // error line shows the original exception.
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(name, e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(name, e);
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.size() + " args on " + control.getClass().getName());
    }

    /**
     * Builds the inline "data" rows first, then adds stored rows by "ids", and runs the operation
     * on them in that order. Option variables all reach the operation as strings.
     */
    private static OperationResult operate(JSONObject step) {
        String entity = step.getString("entity");
        List<DynamicObject> data = new ArrayList<>();
        JSONArray rows = step.getJSONArray("data");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            data.add(Data.fromJson(entity, rows.getJSONObject(i)));
        }
        JSONArray ids = step.getJSONArray("ids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            data.add(Store.get(entity, ids.getLong(i)));
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return Operations.execute(step.getString("operate"), entity, data.toArray(new DynamicObject[0]), option);
    }

    /** The report's rows, then its merge columns, the cells marked not to merge and (with "export") the export merge rules. */
    private static String reportPrint(ReportHost report, JSONObject step) {
        StringBuilder sb = new StringBuilder(report.print());
        // Merge columns, and the cells marked not to merge, are printed only when the view has at
        // least one merge column.
        if (!report.getView().getMergeColumns().isEmpty()) {
            sb.append("  merge columns ").append(report.getView().getMergeColumns()).append('\n');
            for (String n : report.getView().getNoMerge()) {
                sb.append("  not merged: ").append(n).append('\n');
            }
        }
        if (step.getBooleanValue("export")) {
            // The export merge rules are printed only when the step sets "export" to true.
            sb.append("  export merge rules ").append(report.export()).append('\n');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static ReportHost report(JSONObject step) {
        ReportHost host = new ReportHost(step.getString("report"));
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                host.control(key, (Class<? extends Control>) type(controls.getString(key)));
            }
        }
        JSONObject ranges = step.getJSONObject("dateRanges");
        if (ranges != null) {
            for (String key : ranges.keySet()) {
                host.dateRange(key, ranges.getJSONArray(key).getString(0), ranges.getJSONArray(key).getString(1));
            }
        }
        JSONObject panels = step.getJSONObject("filterPanel");
        if (panels != null) {
            for (String key : panels.keySet()) {
                host.filterPanel(key, strings(panels.getJSONArray(key)));
            }
        }
        JSONObject params = step.getJSONObject("customParams");
        if (params != null) {
            params.forEach(host::customParam);
        }
        host.plugins(strings(step.getJSONArray("plugins")));
        host.listPlugin(step.getString("listPlugin"));
        if (step.containsKey("columns")) {
            host.columns(strings(step.getJSONArray("columns")));
        }
        if (step.containsKey("filter")) {
            host.filter(step.getJSONObject("filter"));
        }
        return host.open();
    }

    @SuppressWarnings("unchecked")
    private static ListHost list(JSONObject step) {
        ListHost host = new ListHost(step.getString("list"));
        host.plugins(strings(step.getJSONArray("plugins")));
        JSONObject controls = step.getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            host.control(key, (Class<? extends Control>) type(controls.getString(key)));
        }
        JSONObject params = step.getJSONObject("customParams");
        if (params != null) {
            params.forEach(host::customParam);
        }
        if (step.containsKey("appId")) {
            host.appId(step.getString("appId"));
        }
        if (step.containsKey("entry")) {
            // an entry list: one row per row of that entry; "select" names entry row ids
            host.entry(step.getString("entry"));
        }
        host.open();
        if (step.containsKey("select")) {
            host.selectIds(step.getJSONArray("select").toArray());
        }
        if (step.containsKey("item")) {
            host.itemClick(step.getString("toolbar"), step.getString("item"), step.getString("operation"));
        }
        return host;
    }

    /**
     * A push by the conversion rule the step describes ({"push": {"source": "a", "target": "b", "map": {"tf": "sf"},
     * "constants": {"tf": v}, "entry": ["sourceEntry", "targetEntry"], "plugins": [...]}, "ids": [1]}); prints the
     * target bills.
     */
    private static String push(JSONObject rule, JSONArray ids) {
        // Registers a rule for this source and target from the step's own description, then pushes
        // the selected source ids through Convert.
        Convert.Rule r = Convert.register(rule.getString("source"), rule.getString("target"));
        JSONObject map = rule.getJSONObject("map");
        if (map != null) {
            map.forEach((k, v) -> r.map(k, String.valueOf(v)));
        }
        JSONObject constants = rule.getJSONObject("constants");
        if (constants != null) {
            constants.forEach(r::constant);
        }
        JSONArray entry = rule.getJSONArray("entry");
        if (entry != null) {
            r.entry(entry.getString(0), entry.getString(1));
        }
        if (rule.containsKey("entryToBills")) {
            r.entryToBills(rule.getString("entryToBills"));
        }
        r.plugins(strings(rule.getJSONArray("plugins")));
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(rule.getString("source"));
        args.setTargetEntityNumber(rule.getString("target"));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            // Each id becomes one selected row of the source list, read as a long.
            rows.add(new ListSelectedRow(ids.getLong(i)));
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = Convert.push(args);
        StringBuilder sb = new StringBuilder("push ").append(result.isSuccess() ? "succeeded" : "failed");
        // A null or empty message adds nothing, and each target bill follows on its own indented
        // JSON line.
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            sb.append(": ").append(result.getMessage());
        }
        for (DynamicObject t : result.getTargetDataObjects()) {
            sb.append("\n  ").append(json(Data.toJson(t)));
        }
        return sb.append('\n').toString();
    }

    /** The rows of one entity in the store (all, or those with the given ids). */
    private static String show(String entity, JSONArray ids) {
        StringBuilder sb = new StringBuilder("store ").append(entity);
        for (DynamicObject row : Store.rows(entity)) {
            // The ids are compared as text, so 5 and "5" both match a row whose key is 5. Without
            // "ids" every row of the entity is printed.
            if (ids == null || ids.toJavaList(String.class).contains(String.valueOf(row.getPkValue()))) {
                sb.append("\n  ").append(json(Data.toJson(row)));
            }
        }
        return sb.toString();
    }

    private static String result(OperationResult r) {
        StringBuilder sb = new StringBuilder("operation ").append(r.isSuccess() ? "succeeded" : "failed");
        // Saved ids are listed only when there are some. Every error or validation message follows
        // on its own "error" line.
        if (r.getSuccessPkIds() != null && !r.getSuccessPkIds().isEmpty()) {
            sb.append(", saved ").append(r.getSuccessPkIds());
        }
        if (r.getMessage() != null && !r.getMessage().isEmpty()) {
            sb.append(": ").append(r.getMessage());
        }
        r.getAllErrorOrValidateInfo().forEach(info -> sb.append("\n  error ").append(info.getMessage()));
        return sb.append('\n').toString();
    }

    /** A field value from the job: objects are basedata rows (looked up in the store by id when stored). */
    private static Object value(JSONObject step) {
        Object v = step.get("value");
        // For a multi-select value, each object is converted by calling value() again as a
        // single-object value of the same field. The rows get pkid 1, 2, 3 … in array order, and
        // the basedata row goes into fbasedataid.
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
            // a multi-select basedata value: rows (pkid, fbasedataid) holding the stored rows
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    new DynamicObjectType(step.getString("set")), null);
            for (Object o : (JSONArray) v) {
                JSONObject one = new JSONObject();
                one.put("set", step.getString("set"));
                one.put("value", o);
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("pkid", (long) rows.size() + 1);
                row.set("fbasedataid", value(one));
                rows.add(row);
            }
            return rows;
        }
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            String entity = ref.getString("_entity");
            // A numeric id is read as a long, so it matches the keys of stored rows. Any other id
            // is kept as it is.
            Object id = ref.get("id") instanceof Number ? ref.getLong("id") : ref.get("id");
            // Without "_entity" nothing is looked up, and the object becomes a row named after the
            // field key. An entity whose id is not stored also falls back to a row built from the
            // object.
            DynamicObject stored = entity == null ? null : Store.get(entity, id);
            return stored != null ? stored : Data.fromJson(entity == null ? step.getString("set") : entity, ref);
        }
        // Text that starts like yyyy-MM-dd is passed through Data.fromJson as field "v" of a
        // made-up "value" entity. The value then comes out as Data.fromJson converts such text.
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return Data.fromJson("value", new JSONObject(Map.of("v", v))).get("v");
        }
        if (v instanceof BigDecimal || v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        // Integer is widened to Long. Other numbers, such as Long, pass through unchanged.
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** The entity of the rows a dialog returns: the step's "returnEntity", else the id of the form shown with that callback. */
    private static String returnEntity(FormHost form, JSONObject step) {
        if (step.containsKey("returnEntity")) {
            return step.getString("returnEntity");
        }
        // The shown forms are searched from the newest back, so the most recent form with this
        // callback action id wins. If none matches, the fallback name is "returnData".
        for (int i = form.shownForms().size() - 1; i >= 0; i--) {
            CloseCallBack cb = form.shownForms().get(i).getCloseCallBack();
            if (cb != null && step.getString("closed").equals(cb.getActionId())) {
                return form.shownForms().get(i).getFormId();
            }
        }
        return "returnData";
    }

    /** A dialog's rows ([{...}, ...]) come back as a DynamicObjectCollection of that entity. */
    private static Object returnData(Object v, String entity) {
        // An empty array, or an array that does not start with an object, is handled by the other
        // overload.
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object o : (JSONArray) v) {
                rows.add(Data.fromJson(entity, (JSONObject) o));
            }
            return rows;
        }
        return returnData(v);
    }

    /** A list (F7) form's answer: {"selectedRows": [{"primaryKeyValue": 1, "billNo": "X"}]} gives its selected rows. */
    private static Object returnData(Object v) {
        // fastjson parses small whole numbers as Integer. They are widened to Long before
        // toJavaObject, so the selected rows carry Long key values.
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("selectedRows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object o : ((JSONObject) v).getJSONArray("selectedRows")) {
                JSONObject row = (JSONObject) o;
                if (row.get("primaryKeyValue") instanceof Integer) {
                    row.put("primaryKeyValue", row.getLong("primaryKeyValue"));
                }
                if (row.get("entryPrimaryKeyValue") instanceof Integer) {
                    row.put("entryPrimaryKeyValue", row.getLong("entryPrimaryKeyValue"));
                }
                rows.add(row.toJavaObject(ListSelectedRow.class));
            }
            return rows;
        }
        // Anything that is not a "selectedRows" object is returned exactly as parsed.
        return v;
    }

    /** The steps with each "${name}" replaced by the JVM property of that name (e.g. a started service's URL). */
    private static JSONArray properties(JSONArray steps) {
        // The replacement works on the JSON text of all the steps, once for each system property
        // name. A "${name}" with no property of that name stays in the text unchanged.
        if (steps == null) {
            return null;
        }
        String text = steps.toJSONString();
        for (String name : System.getProperties().stringPropertyNames()) {
            text = text.replace("${" + name + "}", System.getProperty(name));
        }
        return JSON.parseArray(text);
    }

    private static Map<String, Object> map(JSONObject o) {
        // A copy is returned, so changes such as the Integer-to-Long replacement do not alter the
        // job's JSON. A missing object gives an empty map.
        return o == null ? new LinkedHashMap<>() : new LinkedHashMap<>(o);
    }

    private static String[] strings(JSONArray a) {
        // A missing array gives an empty one, so callers can pass the result on without a null
        // check.
        return a == null ? new String[0] : a.toArray(new String[0]);
    }

    private static Class<?> type(String name) {
        try {
            // A name without a dot is looked up in kd.bos.form.control, so "Button" becomes
            // kd.bos.form.control.Button. An unknown class throws IllegalArgumentException naming
            // it.
            return Class.forName(name.contains(".") ? name : "kd.bos.form.control." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static String json(Object o) {
        // Dates are written as text in fastjson's default date format rather than as epoch
        // milliseconds.
        return JSON.toJSONString(o, SerializerFeature.WriteDateUseDateFormat);
    }
}
