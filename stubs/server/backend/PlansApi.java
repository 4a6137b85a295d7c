// Stand-in of the app's backend: api.php's training-plan editor (exercise catalogue, plan catalogues, a plan by id,
// creating and updating plans, predefined plans) and apiGroupClasses.php's group classes of a gym.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers handlers on the Backend that answer the plan editor's actions from the Store's tables.
 * Plan saves go through savePlan, and both plan and predefined-plan saves go through sentRows,
 * which flattens each sent exercise array into rows. Each row is tagged with a typePlan taken from
 * its array's index in PLAN_ARRAYS or TEMPLATE_ARRAYS, and only PLAN_ARRAYS reaches index 5, the
 * group classes. Each plan save first drops all of the plan's stored exercise rows, then adds the
 * ones sent, numbered by Store.nextId, one past the largest id present. Reads go back through
 * rows, which joins each stored row with its exercise or group class and sorts by plano, then
 * sequencia.
 */
class PlansApi {
    /** Exercise kinds by typePlan, as getExercisesMobile names their arrays. */
    private static final String[] KINDS = {"", "getExercisesTreinoFuncional", "getExercisesCardio", "getExercisesMusculacao", "getExercisesAlongamentos"};
    /** The arrays a plan save sends, by typePlan; then those of a predefined-plan save. */
    private static final String[] PLAN_ARRAYS = {"", "functionalTrainingExercises", "cardioExercises", "bodyBuildingExercises", "stretchingExercises", "groupClasses"};
    private static final String[] TEMPLATE_ARRAYS = {"", "functionalExercises", "cardioExercises", "bodybuildExercises", "stretchExercises"};
    private static final String[] PLAN_FIELDS = {"fk_numSocio", "numEsquema", "inicio", "fim", "intensidade", "observacoes", "frequencia",
            "fk_idMetodoTreino", "fk_idModoAplicacao", "fk_idObjectivo", "fk_idTipoTrabalhoMuscular"};
    private static final String[] TEMPLATE_FIELDS = {"nomePlano", "fk_idMetodoTreino", "fk_idModoAplicacao", "fk_idObjectivo", "fk_idTipoTrabalhoMuscular"};

    static void register(Backend b) {
        Store s = b.store;
        b.on("api.php", "getExercisesMobile", r -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("successGetExercisesMobile", 1);
            answer.put("getMuscleGroups", s.table("muscleGroups"));
            for (int type = 1; type < KINDS.length; type++) answer.put(KINDS[type], s.where("exercises", "typePlan", "" + type));
            return answer;
        });
        b.on("api.php", "getDatabaseData", r -> Map.of("TrainingMethod", s.table("trainingMethods"), "MuscularType", s.table("muscularTypes"),
                "ApplicationMethod", s.table("applicationMethods"), "Objectives", s.table("objectives"),
                "prolongamentoPlanoTreino", s.db.get("prolongamentoPlanoTreino")));
        b.on("apiGroupClasses.php", "getAllGroupClassesOfGym", r -> {
            JsonObject gym = s.find("gyms", "descricao", r.p("gymName"));
            List<JsonObject> classes = new ArrayList<>();
            for (JsonObject row : s.where("groupClasses", "fk_idGinasio", gym == null ? "" : gym.get("idGinasio").getAsString())) {
                JsonObject c = row.deepCopy();
                c.addProperty("professorResponsavel", nickname(s, row) + " - " + row.get("nomeAtividade").getAsString());
                classes.add(c);
            }
            return Map.of("successGetAllGroupClassesOfGym", 1, "getAllGroupClassesOfGym", classes);
        });
        b.on("api.php", "getTraininPlanMobileByID", r ->
                Map.of("successGetTrainingPlanMobile", 1, "user", rows(s, s.where("planExercises", "fk_idPlanoTreino", r.p("id_planoTreino")))));
        b.on("api.php", "createTrainingPlan", r -> {
            JsonObject plan = new JsonObject();
            plan.addProperty("id_planoTreino", s.nextId("trainingPlans", "id_planoTreino"));
            plan.addProperty("fk_idTipoPlanoTreino", 1);
            plan.addProperty("peso", 0);
            plan.addProperty("altura", 0);
            s.table("trainingPlans").add(plan);
            savePlan(s, r.json, plan);
            return Map.of("successCreateTrainingPlan", 1);
        });
        b.on("api.php", "updateTrainingPlanAndExercises", r -> {
            JsonObject plan = s.find("trainingPlans", "id_planoTreino", r.json.getAsJsonObject("planInfo").get("fk_idPlanoTreino").getAsString());
            if (plan == null) return Map.of("successUpdateTrainingPlanAndExercises", 0);
            savePlan(s, r.json, plan);
            return Map.of("successUpdateTrainingPlanAndExercises", 1);
        });
        b.on("api.php", "getNamesOfPreDefinedTrainingPlansOfEmployee", r -> {
            List<JsonObject> own = new ArrayList<>(), club = new ArrayList<>();
            JsonObject employee = s.find("employees", "numFuncionario", r.p("numEmployee"));
            for (JsonObject template : s.table("preDefinedPlans").asList().stream().map(JsonElement::getAsJsonObject).toList()) {
                JsonObject name = new JsonObject();
                name.add("idObjetivo", template.get("fk_idObjectivo"));
                name.addProperty("objetivo", s.find("objectives", "idObjetivo", template.get("fk_idObjectivo").getAsString()).get("descricao").getAsString());
                name.add("fk_idPadraoPlanoTreino", template.get("fk_idPadraoPlanoTreino"));
                name.add("nomePlano", template.get("nomePlano"));
                if (template.has("fk_idGinasio")) {
                    if (employee == null || !employee.getAsJsonArray("gyms").contains(template.get("fk_idGinasio"))) continue;
                    name.add("ginasio", s.find("gyms", "idGinasio", template.get("fk_idGinasio").getAsString()).get("descricao"));
                    club.add(name);
                } else if (template.get("numFuncionario").getAsString().equals(r.p("numEmployee"))) own.add(name);
            }
            return Map.of("successGetNamesOfPreDefinedTrainingPlansOfEmployee", 1,
                    "getNamesOfPreDefinedTrainingPlansOfEmployee", own, "getNamesOfPreDefinedTrainingPlansOfGym", club);
        });
        b.on("api.php", "getPreDefinedTrainingPlanOfEmployeeOrGym", r -> {
            JsonObject template = s.find("preDefinedPlans", "fk_idPadraoPlanoTreino", r.p("fk_idPadraoPlanoTreino"));
            if (template == null) return Map.of("successGetPreDefinedTrainingPlanOfEmployee", 0);
            return Map.of("successGetPreDefinedTrainingPlanOfEmployee", 1, "idObjetivo", template.get("fk_idObjectivo"),
                    "preDefinedTrainingPlan", rows(s, s.where("preDefinedPlanExercises", "fk_idPadraoPlanoTreino", r.p("fk_idPadraoPlanoTreino"))));
        });
        b.on("api.php", "createStandardTrainingPlan", r -> {
            JsonObject info = r.json.getAsJsonObject("planInfo");
            JsonObject template = new JsonObject();
            int id = s.nextId("preDefinedPlans", "fk_idPadraoPlanoTreino");
            template.addProperty("fk_idPadraoPlanoTreino", id);
            for (String field : TEMPLATE_FIELDS) if (info.has(field)) template.add(field, info.get(field));
            if (info.has("fk_idGinasio")) template.addProperty("fk_idGinasio", info.get("fk_idGinasio").getAsString());
            else template.addProperty("numFuncionario", info.get("numFuncionario").getAsString());
            s.table("preDefinedPlans").add(template);
            for (JsonObject row : sentRows(s, r.json, TEMPLATE_ARRAYS)) {
                row.addProperty("fk_idPadraoPlanoTreino", id);
                s.table("preDefinedPlanExercises").add(row);
            }
            return Map.of("successCreateStandardTrainingPlan", 1);
        });
    }

    private static String nickname(Store s, JsonObject groupClass) {
        JsonObject teacher = s.find("employees", "numFuncionario", groupClass.get("numFuncionario").getAsString());
        return teacher == null ? "" : teacher.get("nickname").getAsString();
    }

    /** The plan's info from planInfo, and its rows replaced by the ones sent. */
    private static void savePlan(Store s, JsonObject body, JsonObject plan) {
        JsonObject info = body.getAsJsonObject("planInfo");
        for (String field : PLAN_FIELDS) {
            if (info.has(field)) plan.addProperty(field, unescape(info.get(field).getAsString()));
            else plan.remove(field);
        }
        plan.addProperty("professor", info.get("numFuncionario").getAsString());
        String id = plan.get("id_planoTreino").getAsString();
        s.table("planExercises").asList().removeIf(row -> row.getAsJsonObject().get("fk_idPlanoTreino").getAsString().equals(id));
        for (JsonObject row : sentRows(s, body, PLAN_ARRAYS)) {
            row.addProperty("fk_idPlanoTreino", id);
            row.addProperty("id_planoExercicio", s.nextId("planExercises", "id_planoExercicio"));
            s.table("planExercises").add(row);
        }
    }

    /** The rows of a plan or template save, as stored: typePlan, plano, sequencia, id, the values and notes. */
    private static List<JsonObject> sentRows(Store s, JsonObject body, String[] arrays) {
        List<JsonObject> rows = new ArrayList<>();
        for (int type = 1; type < arrays.length; type++) {
            if (!body.has(arrays[type])) continue;
            for (JsonElement sent : body.getAsJsonArray(arrays[type])) {
                JsonObject row = new JsonObject();
                row.addProperty("typePlan", "" + type);
                for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet())
                    if (!e.getKey().equals("nomeExercicio") && !e.getKey().equals("alongamento")) row.addProperty(e.getKey(), unescape(e.getValue().getAsString()));
                if (type == 5) {
                    row.addProperty("plano", "Z");
                    row.addProperty("id", sent.getAsJsonObject().get("idFuncionarioAtividadesGrupo").getAsString());
                    row.remove("idFuncionarioAtividadesGrupo");
                }
                if (type == 3) row.addProperty("id_along", stretch(s, sent.getAsJsonObject()));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The stretch of a bodybuilding row: its idMaq when sent as a number, else found by name; 0 for none. */
    private static int stretch(Store s, JsonObject sent) {
        if (!sent.has("alongamento")) return 0;
        String stretch = sent.get("alongamento").getAsString();
        if (stretch.matches("\\d+")) return Integer.parseInt(stretch);
        for (JsonObject e : s.where("exercises", "typePlan", "4"))
            if (e.get("nome").getAsString().equals(stretch)) return e.get("idMaq").getAsInt();
        return 0;
    }

    private static String unescape(String value) {
        return value.replace("\\'", "'").replace("\\\"", "\"");
    }

    /** Stored rows as the editor reads them, joined with the exercise catalogue or the group class, by plano and sequencia. */
    static List<JsonObject> rows(Store s, List<JsonObject> stored) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : stored) {
            JsonObject out = row.deepCopy();
            if (row.get("typePlan").getAsString().equals("5")) {
                JsonObject c = s.find("groupClasses", "id_funcionariosAtividadesGrupo", row.get("id").getAsString());
                for (String key : new String[]{"dia_semana", "hora", "duracao", "gasto_calorico", "localAtividade", "numFuncionario", "nome_imagem", "descricao_breve", "code", "lotacaoTotal"})
                    out.addProperty(key, c.get(key).getAsString());
                out.addProperty("nome", c.get("nomeAtividade").getAsString());
                out.addProperty("nickname", nickname(s, c));
                out.addProperty("especificacao", c.get("descricao_breve").getAsString());
            } else {
                JsonObject e = s.find("exercises", "idMaq", row.get("id").getAsString());
                JsonObject group = e.has("fk_idGruposMusculares") ? s.find("muscleGroups", "idGruposMusculares", e.get("fk_idGruposMusculares").getAsString()) : null;
                out.addProperty("nome", e.get("nome").getAsString());
                out.addProperty("especificacao", e.get("especificacao").getAsString());
                out.addProperty("descricao", group == null ? "" : group.get("descricao").getAsString());
                out.addProperty("numeroMaq", e.has("numeroMaq") ? e.get("numeroMaq").getAsString() : "0");
                for (String key : new String[]{"series", "carga", "repeticoes", "intervalo", "tempo", "velocidade", "inclinacaoNivel", "FCT", "observacoes",
                        "regCarga", "regRepeticoes", "regCargaRM", "regDistancia", "regCalorias", "regFC"})
                    if (!out.has(key)) out.addProperty(key, "");
                if (!out.has("id_along")) out.addProperty("id_along", 0);
                if (e.has("video")) out.add("video", e.get("video"));
            }
            rows.add(out);
        }
        rows.sort(Comparator.comparing((JsonObject row) -> row.get("plano").getAsString()).thenComparingInt(row -> row.get("sequencia").getAsInt()));
        return rows;
    }
}
