// Stand-in of the app's backend: the tasks (apiTasks.php), their filters (apiDynamicFilters.php), the task reminders
// (apiCalendarAndSchedule.php) and the web page that closes a task (FinishTask/<employee>/<task>/8/<token>).
package backend;

import static backend.ClientsApi.contains;
import static backend.ClientsApi.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TasksApi {
    /** Filter tables of the app and the value of a task each one filters on. */
    private static final Map<String, String> FILTERED = Map.of("relacaoFiltrosTipoTarefa", "fk_idTipoTarefa",
            "relacaoFiltrosStatusConfirmacao", "fk_idStatusConfirmacao", "relacaoFiltrosFuncionarios", "numFuncionarioResponsavel");

    static void register(Backend b) {
        Store s = b.store;
        // The calendar's filters (other areas) are answered by CalendarApi
        Backend.Endpoint calendarFilters = b.endpoint("apiDynamicFilters.php", "getAllMobileFilters");
        b.on("apiDynamicFilters.php", "getAllMobileFilters", r -> {
            if (!"1".equals(r.p("idAreas"))) return calendarFilters.answer(r);
            Map<String, Object> answer = new HashMap<>();
            answer.put("successGetAllMobileFilters", 1);
            answer.put("allFilters", s.table("taskFilterTypes"));
            JsonArray types = new JsonArray();
            for (JsonObject t : s.where("taskTypes", t -> contains(t.getAsJsonArray("gyms"), r.p("fk_idGinasio")))) {
                JsonObject row = t.deepCopy();
                row.remove("gyms");
                row.remove("creators");
                row.addProperty("podeCriar", contains(t.getAsJsonArray("creators"), r.p("numFuncionario")) ? 1 : 0);
                types.add(row);
            }
            answer.put("relacaoFiltrosTipoTarefa", types);
            answer.put("relacaoFiltrosCodCargo", s.table("taskRoles"));
            answer.put("relacaoFiltrosStatusConfirmacao", s.table("taskConfirmations"));
            answer.put("relacaoFiltrosStatusGlobalTarefas", s.table("taskGlobalStatuses"));
            JsonArray employees = new JsonArray();
            for (JsonObject e : s.where("employees", e -> contains(e.getAsJsonArray("gyms"), r.p("fk_idGinasio")))) {
                JsonObject row = new JsonObject();
                row.addProperty("numFuncionario", e.get("numFuncionario").getAsInt());
                row.addProperty("id_funcionario", e.get("numFuncionario").getAsInt());
                row.addProperty("nickname", e.get("nickname").getAsString());
                employees.add(row);
            }
            answer.put("relacaoFiltrosFuncionarios", employees);
            JsonArray saved = new JsonArray();
            for (JsonObject f : s.where("taskSavedFilters", f -> f.get("numFuncionario").getAsString().equals(r.p("numFuncionario"))
                    && f.get("idAreas").getAsString().equals(r.p("idAreas")))) {
                JsonObject row = new JsonObject();
                row.add("idFiltros", f.get("idFiltros"));
                row.add("descricao", f.get("descricao"));
                saved.add(row);
            }
            answer.put("getAllFilterByEmployeeAndTypeAux", saved);
            return answer;
        });
        b.on("apiTasks.php", "getTasksByPage", r -> {
            CalendarApi.shift(s);
            JsonObject filters = r.json.has("filters") ? r.json.getAsJsonObject("filters") : new JsonObject();
            JsonObject details = null;
            if (r.json.has("idFiltros")) {
                details = s.find("taskSavedFilters", "idFiltros", r.p("idFiltros")).getAsJsonObject("filters");
                filters = details;
            }
            JsonObject client = r.json.has("clientFilters") ? r.json.getAsJsonObject("clientFilters") : new JsonObject();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : s.where("tasks", "fk_idGinasio", r.p("fk_idGinasio")))
                if (matches(s, t, filters, client)) found.add(t);
            found.sort(Comparator.comparing((JsonObject t) -> t.get("data_tarefa").getAsString())
                    .thenComparing(t -> text(t, "hora_tarefa"))
                    .thenComparing(t -> -t.get("idTarefas").getAsInt()));
            JsonObject page = r.json.getAsJsonObject("pageFilters");
            int offset = page.get("pageOffset").getAsInt(), size = page.get("pageSize").getAsInt();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject t : found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size()))) rows.add(row(s, t, r.employee));
            Map<String, Object> answer = new HashMap<>();
            answer.put("getTasksByPageCounts", Map.of("totalTasks", found.size()));
            answer.put("getTasksByPage", rows);
            answer.put("managerAreas", s.table("managerAreas"));
            if (details != null) answer.put("filterDetailsMobile", details);
            return answer;
        });
        b.on("apiTasks.php", "addTaskToEmployee", r -> {
            JsonObject client = s.find("clients", "numSocio", r.p("fk_numSocio"));
            JsonObject type = s.find("taskTypes", "descricao", r.p("tipoTarefa"));
            if (client == null) return Map.of("successAddTaskToEmployee", 0, "message", "Não existe nenhum sócio com o número " + r.p("fk_numSocio") + ".");
            JsonObject t = new JsonObject();
            t.addProperty("idTarefas", s.nextId("tasks", "idTarefas"));
            t.addProperty("fk_numSocio", r.p("fk_numSocio"));
            t.add("fk_idTipoTarefa", type.get("idTipoTarefa"));
            t.addProperty("numFuncionarioAtribuidor", r.p("numFuncionarioAtribuidor"));
            t.addProperty("fk_idStatusConfirmacao", 1);
            t.add("fk_idAreaResponsavel", s.find("taskTypeAreas", "idTipoTarefa", type.get("idTipoTarefa").getAsString()).get("idAreaResponsavel"));
            t.addProperty("archived", 0);
            t.add("data_conclusao", JsonNull.INSTANCE);
            t.add("fk_idFuncionarioFinalizou", JsonNull.INSTANCE);
            t.add("logObservacoes", JsonNull.INSTANCE);
            t.addProperty("isPT", "0");
            save(s, r, t);
            s.table("tasks").add(t);
            return Map.of("successAddTaskToEmployee", 1, "message", "Tarefa marcada para " + nickname(s, r.p("numFuncionarioResponsavel")) + " a "
                    + LocalDate.parse(t.get("data_tarefa").getAsString()).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + ".");
        });
        b.on("apiTasks.php", "updateTask", r -> {
            save(s, r, s.find("tasks", "idTarefas", r.p("idTarefa")));
            return Map.of("successUpdateTask", 1);
        });
        b.on("apiTasks.php", "updateTasksArchivedStatus", r -> {
            for (JsonElement id : r.json.getAsJsonArray("tarefas")) s.find("tasks", "idTarefas", id.getAsString()).add("archived", r.json.get("archived"));
            return Map.of("successUpdateTasksArchivedStatus", 1);
        });
        b.on("apiCalendarAndSchedule.php", "manageTaskReminder", r -> {
            JsonObject data = r.json.getAsJsonObject("reminderData");
            int type = r.json.get("type").getAsInt();
            JsonObject reminder = type == 1 ? new JsonObject() : s.find("taskReminders", "idLembretesTarefas", data.get("idLembretesTarefas").getAsString());
            if (reminder == null) return Map.of("successManageTaskReminder", 0, "message", "Este lembrete já não existe.");
            if (type == 3) {
                s.table("taskReminders").remove(reminder);
                return Map.of("successManageTaskReminder", 1, "message", "Lembrete apagado.");
            }
            if (type == 1) {
                reminder.addProperty("idLembretesTarefas", s.nextId("taskReminders", "idLembretesTarefas"));
                reminder.add("fk_idTarefas", data.get("fk_idTarefas"));
                reminder.add("fk_numFuncionario", r.json.get("fk_numFuncionario"));
                s.table("taskReminders").add(reminder);
            }
            reminder.add("dataLembrete", data.get("dataLembrete"));
            return Map.of("successManageTaskReminder", 1, "message", "Lembrete a "
                    + LocalDate.parse(data.get("dataLembrete").getAsString()).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + ".");
        });
        b.on("apiTasks.php", "addTaskObservation", r -> {
            observe(s, s.find("tasks", "idTarefas", r.p("idTarefas")), r.p("fk_numFuncionario"), r.p("observacoes"));
            return Map.of("successAddTaskObservation", 1);
        });
        b.on("apiTasks.php", "updateResponsibleOfTask", r -> {
            JsonObject t = s.find("tasks", "idTarefas", r.p("idTarefa"));
            t.addProperty("numFuncionarioResponsavel", r.p("numFuncionarioNovo"));
            if (r.p("numFuncionarioGestorCliente") != null) {
                JsonObject manager = null;
                for (JsonObject m : s.where("clientManagers", "numSocio", t.get("fk_numSocio").getAsString()))
                    if (m.get("idAreaResponsavel").getAsString().equals(r.p("fk_idAreaResponsavel"))) manager = m;
                if (manager == null) {
                    manager = new JsonObject();
                    manager.addProperty("numSocio", t.get("fk_numSocio").getAsString());
                    manager.addProperty("idAreaResponsavel", Integer.parseInt(r.p("fk_idAreaResponsavel")));
                    s.table("clientManagers").add(manager);
                }
                manager.addProperty("numFuncionario", r.p("numFuncionarioGestorCliente"));
                manager.addProperty("numFuncionarioAtribuidor", r.p("numFuncionarioAtribuidor"));
            }
            return Map.of("successUpdateResponsibleOfTask", 1);
        });
        b.on("apiTasks.php", "forceToCloseTask", r -> {
            JsonObject t = s.find("tasks", "idTarefas", r.p("idTarefa"));
            if (globalStatus(t) != 1) return Map.of("successForceToCloseTask", 0);
            t.addProperty("fk_idStatusTarefa", Integer.parseInt(r.p("fk_idStatusTask")));
            t.addProperty("fk_idFuncionarioFinalizou", r.p("numFuncionarioAtribuidor"));
            return Map.of("successForceToCloseTask", 1);
        });
        b.on("apiTasks.php", "tasksOperation", r -> {
            for (JsonElement e : r.json.getAsJsonArray("updateTasksList")) {
                JsonObject t = s.find("tasks", "idTarefas", e.getAsJsonObject().get("idTarefas").getAsString());
                if (globalStatus(t) == 1)
                    return Map.of("successTasksOperation", 0, "title", "Tarefa aberta", "message", "A tarefa " + t.get("idTarefas").getAsString() + " já está aberta.");
                t.add("data_conclusao", JsonNull.INSTANCE);
                t.add("fk_idFuncionarioFinalizou", JsonNull.INSTANCE);
                t.addProperty("fk_idStatusTarefa", openStatus(t.get("data_tarefa").getAsString()));
            }
            return Map.of("successTasksOperation", 1);
        });
        b.on("apiTasks.php", "closeTask", r -> {
            JsonObject t = s.find("tasks", "idTarefas", r.p("idTarefa"));
            if (globalStatus(t) != 1) return Map.of("successCloseTask", 0, "errorMessage", "Esta tarefa já não está aberta.");
            close(s, t, r.p("numFuncionario"), r.p("observacoes"));
            return Map.of("successCloseTask", 1);
        });
        // The close page: a form for the task; sent, it closes the task and tells the app "id##message" on the console
        b.open("FinishTask/*", "", r -> {
            String[] path = r.path.split("/");
            JsonObject t = s.find("tasks", "idTarefas", path[2]);
            if (!path[1].equals(b.employeeOf(path[4]))) return page("console.log('-2##A sessão expirou. Volte a abrir a tarefa.');", "");
            if (t == null || globalStatus(t) != 1) return page("console.log('-1##Esta tarefa já não está aberta.');", "");
            if (r.form.containsKey("observacoes")) {
                close(s, t, path[1], r.form.get("observacoes"));
                return page("console.log('1##Tarefa fechada.');", "");
            }
            JsonObject client = s.find("clients", "numSocio", t.get("fk_numSocio").getAsString());
            return page("", "<h3>" + s.find("taskTypes", "idTipoTarefa", t.get("fk_idTipoTarefa").getAsString()).get("descricao").getAsString()
                    + " - " + (client == null ? "" : client.get("nome").getAsString()) + "</h3><form method='post'><textarea name='observacoes'></textarea>"
                    + "<button type='submit'>Fechar tarefa</button></form>");
        });
    }

    /** A web page of the stand-in: the script (the console message the app reads) and the body. */
    static String page(String script, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><script>" + script + "</script></head><body>" + body + "</body></html>";
    }

    /** Date, hour, end, club, responsible and a new observation of a task, as the editor sends them. */
    private static void save(Store s, Backend.Req r, JsonObject t) {
        String[] start = r.p("data_tarefa").split(" ");
        boolean timed = r.p("dataFimTarefa") != null;
        t.addProperty("data_tarefa", start[0]);
        if (timed) t.addProperty("hora_tarefa", start[1]);
        else t.add("hora_tarefa", JsonNull.INSTANCE);
        if (timed) t.addProperty("dataFimTarefa", r.p("dataFimTarefa"));
        else t.add("dataFimTarefa", JsonNull.INSTANCE);
        t.addProperty("fk_idStatusTarefa", Integer.parseInt(r.p("idStatusTarefa")));
        t.addProperty("fk_idGinasio", s.find("gyms", "descricao", r.p("gymName")).get("idGinasio").getAsString());
        t.addProperty("numFuncionarioResponsavel", r.p("numFuncionarioResponsavel"));
        observe(s, t, r.p("numFuncionarioAtribuidor"), r.p("observacoes"));
    }

    private static void close(Store s, JsonObject t, String employee, String observation) {
        t.addProperty("fk_idStatusTarefa", openStatus(t.get("data_tarefa").getAsString()) == 3 ? 6 : 7);
        t.addProperty("data_conclusao", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        observe(s, t, employee, observation);
    }

    /** Adds an entry to the task's observation log: who, the text, when. */
    private static void observe(Store s, JsonObject t, String employee, String text) {
        if (text == null || text.isEmpty()) return;
        String entry = nickname(s, employee) + "\n\n" + text + "\n" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy | HH:mm"))
                + "\n------------------------------------\n";
        t.addProperty("logObservacoes", text(t, "logObservacoes") + entry);
    }

    /** Status of an open task by its date: 3 late, 2 within six days, 1 later. */
    private static int openStatus(String date) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date));
        return days < 0 ? 3 : days > 6 ? 1 : 2;
    }

    /** 1 open, 2 concluded, 3 cancelled, 4 dormant, as the app derives it. */
    private static int globalStatus(JsonObject t) {
        if (!t.get("data_conclusao").isJsonNull()) return 2;
        if (!t.get("fk_idFuncionarioFinalizou").isJsonNull()) return 3;
        int status = t.get("fk_idStatusTarefa").getAsInt();
        return status == 6 || status == 7 ? 4 : 1;
    }

    private static boolean matches(Store s, JsonObject t, JsonObject filters, JsonObject client) {
        for (Map.Entry<String, JsonElement> f : filters.entrySet()) {
            String value;
            if (f.getKey().equals("otherFilter")) {
                for (JsonElement e : f.getValue().getAsJsonArray()) {
                    String[] range = e.getAsJsonObject().get("valor").getAsString().replace("dateFilter=1?", "").split("##");
                    String date = t.get("data_tarefa").getAsString();
                    if (date.compareTo(range[0]) < 0 || date.compareTo(range[1]) > 0) return false;
                }
                continue;
            } else if (f.getKey().equals("relacaoFiltrosStatusGlobalTarefas")) value = String.valueOf(globalStatus(t));
            else if (f.getKey().equals("relacaoFiltrosCodCargo")) value = role(s, t.get("numFuncionarioResponsavel").getAsString()).get("cod_cargo").getAsString();
            else if (FILTERED.containsKey(f.getKey())) value = t.get(FILTERED.get(f.getKey())).getAsString();
            else continue;
            if (!contains(f.getValue().getAsJsonArray(), value)) return false;
        }
        JsonObject c = s.find("clients", "numSocio", t.get("fk_numSocio").getAsString());
        if (client.has("numSocio") && !client.get("numSocio").getAsString().equals(t.get("fk_numSocio").getAsString())) return false;
        return !client.has("nameFilter") || plain(c.get("nome").getAsString()).matches(client.get("nameFilter").getAsString());
    }

    /** A task as the list reads it. */
    private static JsonObject row(Store s, JsonObject t, String employee) {
        JsonObject c = s.find("clients", "numSocio", t.get("fk_numSocio").getAsString());
        JsonObject type = s.find("taskTypes", "idTipoTarefa", t.get("fk_idTipoTarefa").getAsString());
        JsonObject status = s.find("taskStatuses", "id", t.get("fk_idStatusTarefa").getAsString());
        JsonObject reminder = null;
        for (JsonObject m : s.where("taskReminders", "fk_idTarefas", t.get("idTarefas").getAsString()))
            if (m.get("fk_numFuncionario").getAsString().equals(employee)) reminder = m;
        JsonObject row = t.deepCopy();
        row.addProperty("idTarefas", t.get("idTarefas").getAsString());
        row.addProperty("fk_numSocio", t.get("fk_numSocio").getAsInt());
        row.addProperty("nome", c.get("nome").getAsString());
        row.addProperty("email", text(c, "email"));
        row.addProperty("numeroTelemovel", text(c, "telemovel"));
        row.addProperty("hasApp", ClientsApi.hasApp(c));
        row.addProperty("fk_cod_cargo", role(s, t.get("numFuncionarioResponsavel").getAsString()).get("cod_cargo").getAsInt());
        row.addProperty("daysToTask", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(t.get("data_tarefa").getAsString())));
        row.addProperty("descricaoTipoTarefa", type.get("descricao").getAsString());
        row.addProperty("statusTarefa", status.get("descricao").getAsString());
        row.addProperty("Responsavel", nickname(s, t.get("numFuncionarioResponsavel").getAsString()));
        row.addProperty("Atribuidor", nickname(s, t.get("numFuncionarioAtribuidor").getAsString()));
        row.addProperty("temPt", "0");
        row.addProperty("temDataHora", "0");
        row.addProperty("finalizarMobile", "1");
        row.addProperty("idLembretesTarefas", reminder == null ? 0 : reminder.get("idLembretesTarefas").getAsInt());
        row.addProperty("dataLembrete", reminder == null ? "" : reminder.get("dataLembrete").getAsString());
        row.addProperty("fk_idGinasio", t.get("fk_idGinasio").getAsInt());
        return row;
    }

    private static JsonObject role(Store s, String numFuncionario) {
        return s.find("taskRoles", "code", s.find("employees", "numFuncionario", numFuncionario).get("cod_cargo").getAsString());
    }

    private static String nickname(Store s, String numFuncionario) {
        return s.find("employees", "numFuncionario", numFuncionario).get("nickname").getAsString();
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
    }
}
