// Stand-in of the app's backend: api.php's plan screens (a client's plan history, a plan's full information with the
// last records of its exercises, deleting and starting plans, training sessions per plan letter, done exercises,
// the finalization preview and finishing a training).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class PlanScreensApi {
    /** The regX value of a plan row that the last record of each evolution icon fills. */
    private static final Map<String, String> REG_BY_ICON = Map.of("icon_carga", "regCarga", "icon_reps_tf", "regRepeticoes",
            "icon_carga_rm", "regCargaRM", "icon_distancia", "regDistancia", "food_plan_icon", "regCalorias", "icon_freq_card", "regFC");
    private static final String[] PATHOLOGIES = {"cifose", "hiperlordose", "escleose", "costa_plana", "genorecurvado", "genoflexo",
            "genovalgo", "genovaro", "pe_plano", "pe_cavo", "pe_supinado", "pe_pronado", "pe_abduto", "pe_convergente"};

    static void register(Backend b) {
        Store s = b.store;
        b.on("api.php", "getHistoricalOfTrainingPlan", r -> {
            List<JsonObject> plans = s.where("trainingPlans", "fk_numSocio", r.p("numSocio"));
            plans.sort(Comparator.comparing((JsonObject p) -> p.get("numEsquema").getAsInt()).reversed());
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : plans) {
                JsonObject row = new JsonObject();
                row.addProperty("id_planoTreino", p.get("id_planoTreino").getAsInt());
                row.addProperty("fk_idTipoPlanoTreino", p.get("fk_idTipoPlanoTreino").getAsInt());
                row.addProperty("numEsquema", p.get("numEsquema").getAsInt());
                row.addProperty("Professor", nickname(s, text(p, "professor")));
                row.addProperty("objectivo", description(s, "objectives", "idObjetivo", text(p, "fk_idObjectivo")));
                row.addProperty("inicio", text(p, "inicio"));
                row.addProperty("fim", text(p, "fim"));
                row.addProperty("frequencia", text(p, "frequencia").isEmpty() ? 0 : p.get("frequencia").getAsInt());
                row.add("peso", p.get("peso"));
                row.add("altura", p.get("altura"));
                row.addProperty("metodoTreino", description(s, "trainingMethods", "idMetodoTreino", text(p, "fk_idMetodoTreino")));
                row.addProperty("modoAplicacao", description(s, "applicationMethods", "idModoAplicacao", text(p, "fk_idModoAplicacao")));
                row.addProperty("tipoTrabalhoMuscular", description(s, "muscularTypes", "idTipoTrabalhoMuscular", text(p, "fk_idTipoTrabalhoMuscular")));
                row.addProperty("intensidade", text(p, "intensidade"));
                row.addProperty("observacoes", text(p, "observacoes"));
                rows.add(row);
            }
            return Map.of("successGetHistoricalOfTrainingPlan", 1, "getHistoricalOfTrainingPlan", rows);
        });
        b.on("api.php", "deleteTrainingPlan", r -> {
            JsonObject plan = plan(s, r.p("numSocio"), r.p("fk_idPlanoTreino"));
            if (plan == null) return Map.of("successDeleteTrainingPlan", 0);
            // The plan the client trains with now stays
            JsonObject current = s.find("currentPlans", "numSocio", r.p("numSocio"));
            if (current != null && current.get("id_planoTreino").getAsString().equals(r.p("fk_idPlanoTreino"))) return Map.of("successDeleteTrainingPlan", 2);
            s.table("trainingPlans").remove(plan);
            s.table("planExercises").asList().removeIf(e -> e.getAsJsonObject().get("fk_idPlanoTreino").getAsString().equals(r.p("fk_idPlanoTreino")));
            s.table("trainingSessions").asList().removeIf(e -> e.getAsJsonObject().get("id_planoTreino").getAsString().equals(r.p("fk_idPlanoTreino")));
            return Map.of("successDeleteTrainingPlan", 1);
        });
        // From the plan history (no letter): the plan becomes the client's current one; from the plan screen: a training
        // of that plan letter starts, its exercises not yet done
        b.on("api.php", "startTrainningPlan", r -> {
            JsonObject plan = plan(s, r.p("numSocio"), r.p("id_planoTreino"));
            if (plan == null) return Map.of("successStartTrainningPlan", 0);
            JsonObject current = s.find("currentPlans", "numSocio", r.p("numSocio"));
            if (current == null) {
                current = new JsonObject();
                current.addProperty("numSocio", r.p("numSocio"));
                s.table("currentPlans").add(current);
            }
            current.addProperty("id_planoTreino", r.p("id_planoTreino"));
            if (r.p("plano") == null) return Map.of("successStartTrainningPlan", 1);
            if (openSession(s, r.p("id_planoTreino"), r.p("plano")) == null) {
                JsonObject session = new JsonObject();
                session.addProperty("numSocio", r.p("numSocio"));
                session.addProperty("id_planoTreino", r.p("id_planoTreino"));
                session.addProperty("plano", r.p("plano"));
                session.addProperty("inicio", LocalDate.now().toString());
                session.addProperty("aberta", 1);
                session.addProperty("numFuncionario", r.employee);
                s.table("trainingSessions").add(session);
            }
            for (JsonObject e : exercises(s, r.p("id_planoTreino"), r.p("plano"))) e.addProperty("finalizado", "0");
            return Map.of("successStartTrainningPlan", 1);
        });
        b.on("api.php", "getTrainingPlanInformationById", r -> {
            JsonObject plan = plan(s, r.p("numSocio"), r.p("id_planoTreino"));
            if (plan == null) return Map.of("successGetTrainingPlanInformationById", 0);
            String id = plan.get("id_planoTreino").getAsString();
            List<JsonObject> rows = PlansApi.rows(s, s.where("planExercises", "fk_idPlanoTreino", id));
            TreeSet<String> letters = new TreeSet<>();
            for (JsonObject row : rows) {
                if (!row.get("plano").getAsString().equals("Z")) letters.add(row.get("plano").getAsString());
                JsonArray last = new JsonArray();
                int type = row.get("typePlan").getAsInt();
                // Evolution groups 1 functional, 2 cardio, 3 bodybuilding number as the plan kinds do
                for (JsonObject t : s.where("evolutionTypes", "idGruposPlanoTreino", "" + type)) {
                    JsonObject record = lastRecord(s, r.p("numSocio"), t.get("idRelacaoEvolucaoGruposTreino").getAsString(), row.get("id").getAsString());
                    if (record == null) continue;
                    JsonObject l = new JsonObject();
                    l.addProperty("id", row.get("id").getAsInt());
                    l.add("fk_idRelacaoEvolucaoGruposTreino", t.get("idRelacaoEvolucaoGruposTreino"));
                    l.addProperty("registo", record.get("valor").getAsString());
                    for (String key : new String[]{"idEvolucoesTreino", "descricao", "iconName", "abreviatura"}) l.add(key, t.get(key));
                    last.add(l);
                    if (REG_BY_ICON.containsKey(t.get("iconName").getAsString())) row.addProperty(REG_BY_ICON.get(t.get("iconName").getAsString()), record.get("valor").getAsString());
                }
                row.add("lastRecords", last);
                if (!row.has("video")) row.addProperty("video", "null");
                row.addProperty("finalizado", row.has("finalizado") ? row.get("finalizado").getAsString() : "0");
                row.addProperty("id_planoExercicio", row.get("id_planoExercicio").getAsString());
            }
            JsonArray number = new JsonArray(), open = new JsonArray();
            String defaultPlan = letters.isEmpty() ? "A" : letters.first();
            for (String letter : letters) {
                JsonObject p = new JsonObject();
                p.addProperty("plano", letter);
                number.add(p);
                if (openSession(s, id, letter) != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("nome", letter);
                    open.add(o);
                }
            }
            // The letter of the training started last, while it is open, shows first
            for (JsonObject session : s.where("trainingSessions", "id_planoTreino", id))
                if (session.get("aberta").getAsInt() == 1) defaultPlan = session.get("plano").getAsString();
            JsonObject answer = new JsonObject();
            answer.addProperty("successGetTrainingPlanInformationById", 1);
            answer.addProperty("numEsquema", plan.get("numEsquema").getAsInt());
            answer.add("planExercises", new com.google.gson.Gson().toJsonTree(rows));
            answer.add("evolutionsTypes", s.table("evolutionTypes"));
            JsonArray data = new JsonArray();
            data.add(data(s, plan));
            answer.add("getDataTrainingPlan", data);
            answer.add("getNumberTrainingPlans", number);
            answer.add("getOpenPlans", open);
            answer.addProperty("defaultPlan", defaultPlan);
            return answer;
        });
        b.on("api.php", "updateExerciseFinalizedState", r -> {
            for (JsonObject e : exercises(s, r.p("idPlanoTreino"), r.p("plano")))
                if (e.get("sequencia").getAsString().equals(r.p("sequencia"))) {
                    e.addProperty("finalizado", r.p("state"));
                    return Map.of("successUpdateExerciseFinalizedState", 1);
                }
            return Map.of("successUpdateExerciseFinalizedState", 0);
        });
        // The records the client logged for this plan letter since its training started
        b.on("api.php", "getPlanFinalizationPreview", r -> {
            JsonObject session = openSession(s, r.p("id_planoTreino"), r.p("plano"));
            if (session == null) return Map.of("successGetPlanFinalizationPreview", 0);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject e : s.where("evolutions", e -> e.get("numSocio").getAsString().equals(r.p("numSocio")) && text(e, "id_planoTreino").equals(r.p("id_planoTreino"))
                    && text(e, "plano").equals(r.p("plano")) && e.get("data").getAsString().compareTo(session.get("inicio").getAsString()) >= 0)) {
                JsonObject exercise = s.find("exercises", "idMaq", text(e, "idMaq"));
                JsonObject row = new JsonObject();
                row.addProperty("descricaoExercicio", exercise == null ? "" : exercise.get("nome").getAsString());
                row.addProperty("descricaoEvolucao", s.find("evolutionTypes", "idRelacaoEvolucaoGruposTreino", e.get("fk_idRelacaoEvolucaoGruposTreino").getAsString()).get("descricao").getAsString());
                row.addProperty("registo", Double.parseDouble(e.get("valor").getAsString()));
                rows.add(row);
            }
            return Map.of("successGetPlanFinalizationPreview", 1, "getPlanFinalizationPreview", rows);
        });
        b.on("api.php", "finishTrainingPlanOfClient", r -> {
            JsonObject session = openSession(s, r.p("id_planoTreino"), r.p("plano"));
            if (session == null || !session.get("numSocio").getAsString().equals(r.query.get("fk_numSocio"))) return Map.of("successFinishTrainingPlanOfClient", 0);
            session.addProperty("aberta", 0);
            session.addProperty("fim", LocalDate.now().toString());
            session.add("finalizationParams", r.json.get("finalizationParams"));
            return Map.of("successFinishTrainingPlanOfClient", 1);
        });
    }

    /** A plan of the client, or null. */
    private static JsonObject plan(Store s, String numSocio, String id) {
        JsonObject plan = s.find("trainingPlans", "id_planoTreino", id);
        return plan == null || !plan.get("fk_numSocio").getAsString().equals(numSocio) ? null : plan;
    }

    private static List<JsonObject> exercises(Store s, String id, String letter) {
        return s.where("planExercises", e -> e.get("fk_idPlanoTreino").getAsString().equals(id) && e.get("plano").getAsString().equals(letter));
    }

    private static JsonObject openSession(Store s, String id, String letter) {
        for (JsonObject session : s.where("trainingSessions", "id_planoTreino", id))
            if (session.get("plano").getAsString().equals(letter) && session.get("aberta").getAsInt() == 1) return session;
        return null;
    }

    /** The client's newest record of an evolution type for an exercise. */
    private static JsonObject lastRecord(Store s, String numSocio, String relation, String idMaq) {
        JsonObject last = null;
        for (JsonObject e : s.where("evolutions", e -> e.get("numSocio").getAsString().equals(numSocio) && text(e, "idMaq").equals(idMaq)
                && e.get("fk_idRelacaoEvolucaoGruposTreino").getAsString().equals(relation)))
            if (last == null || e.get("data").getAsString().compareTo(last.get("data").getAsString()) > 0
                    || e.get("data").getAsString().equals(last.get("data").getAsString()) && e.get("id").getAsInt() > last.get("id").getAsInt()) last = e;
        return last;
    }

    /** The plan's data as the plan screens keep it: the client, the teacher, the catalogue descriptions. */
    private static JsonObject data(Store s, JsonObject plan) {
        JsonObject client = s.find("clients", "numSocio", plan.get("fk_numSocio").getAsString());
        JsonObject teacher = s.find("employees", "numFuncionario", text(plan, "professor"));
        JsonObject data = new JsonObject();
        data.add("massa_gorda", JsonNull.INSTANCE);
        for (String pathology : PATHOLOGIES) data.addProperty(pathology, "0");
        data.addProperty("Objectivo", description(s, "objectives", "idObjetivo", text(plan, "fk_idObjectivo")));
        data.addProperty("email", text(teacher, "email"));
        data.addProperty("metodoTreino", description(s, "trainingMethods", "idMetodoTreino", text(plan, "fk_idMetodoTreino")));
        data.addProperty("modoAplicacao", description(s, "applicationMethods", "idModoAplicacao", text(plan, "fk_idModoAplicacao")));
        data.addProperty("tipoTrabalhoMuscular", description(s, "muscularTypes", "idTipoTrabalhoMuscular", text(plan, "fk_idTipoTrabalhoMuscular")));
        for (String key : new String[]{"intensidade", "altura", "peso", "frequencia", "observacoes", "inicio", "fim"}) data.addProperty(key, text(plan, key));
        data.addProperty("Professor", text(teacher, "nickname"));
        String birth = text(client, "dataDeNascimento");
        data.addProperty("idade", birth.isEmpty() ? "0" : "" + Period.between(LocalDate.parse(birth), LocalDate.now()).getYears());
        data.addProperty("sexo", text(client, "sexo"));
        return data;
    }

    private static String description(Store s, String table, String key, String id) {
        JsonObject row = s.find(table, key, id);
        return row == null ? "" : row.get("descricao").getAsString();
    }

    private static String nickname(Store s, String numFuncionario) {
        return text(s.find("employees", "numFuncionario", numFuncionario), "nickname");
    }

    private static String text(JsonObject row, String key) {
        JsonElement value = row == null ? null : row.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
