/*
 * Holds one physical-assessment variable: its id, label, question type, validation regex, unit,
 * group, required flag and assessment type, plus the user's answer and optional cardio-test,
 * formula and tag data. Three constructors fill different subsets. Fields a constructor skips stay
 * null, except the formula and tag fields, which start as false, empty or zero. Objects sort by
 * their order field through compareTo.
 */
package com.syrevan.PointFit.library;

import android.support.annotation.NonNull;

public class VariaveisAF implements Comparable<VariaveisAF> {


    public String descricao;
    /**
     * The only private field; it is read and written through getAnswer and setAnswer.
     */
    private String answer;
    public Integer idTipoPergunta;
    public String regex;
    public String abreviaturaUnidade;
    public Integer idGrupoAvaliacaoFisica;
    public Integer required;
    public Integer idTiposAvaliacaoFisica;
    public Integer idVariaveisAvaliacaoFisica;
    public Integer idRespostasAvaliacaoFisica;
    public String descricaoVariavel;
    public String inputType;
    public Integer order;
    public Integer valid;

    //variaveis para o packing dos testes.
    public Integer type;
    /**
     * Set only by the ten-argument constructor; the other two constructors leave it null.
     */
    public Integer idVariaveisTestesCardio;

	/**
	 * Defaults mean a variable built without formula data reads as having no formula and zero
	 * decimal places.
	 */
	public Boolean hasFormula = false;
	public String formula = "";
	public Integer casasDecimais = 0;

	/**
	 * Likewise, a variable defaults to having no tag.
	 */
	public Boolean hasTag = false;
	public String tag = "";

    /**
     * Short form that sets only type, id and label; regex, required, order and the remaining
     * fields stay null.
     */
    public VariaveisAF (Integer type, Integer idVariaveisAvaliacaoFisica, String descricao ) {
        this.type = type;
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
    }

    public VariaveisAF (Integer idVariaveisAvaliacaoFisica, String descricao,
                        Integer idTipoPergunta, String regex, String abreviaturaUnidade,
                        Integer idGrupoAvaliacaoFisica, Integer required, Integer idTiposAvaliacaoFisica) {
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
        this.idTipoPergunta = idTipoPergunta;
        this.regex = regex;
        this.abreviaturaUnidade = abreviaturaUnidade;
        this.idGrupoAvaliacaoFisica = idGrupoAvaliacaoFisica;
        this.required = required;
        this.idTiposAvaliacaoFisica = idTiposAvaliacaoFisica;
    }

    /**
     * Same as the eight-argument constructor, plus the cardio test id and the variable
     * description.
     */
    public VariaveisAF (Integer idVariaveisAvaliacaoFisica, String descricao,
                        Integer idTipoPergunta, String regex, String abreviaturaUnidade,
                        Integer idGrupoAvaliacaoFisica, Integer required, Integer idTiposAvaliacaoFisica,
                        Integer idVariaveisTestesCardio, String descricaoVariavel) {
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
        this.idTipoPergunta = idTipoPergunta;
        this.regex = regex;
        this.abreviaturaUnidade = abreviaturaUnidade;
        this.idGrupoAvaliacaoFisica = idGrupoAvaliacaoFisica;
        this.required = required;
        this.idTiposAvaliacaoFisica = idTiposAvaliacaoFisica;
        this.idVariaveisTestesCardio = idVariaveisTestesCardio;
        this.descricaoVariavel = descricaoVariavel;
    }


    public void setAnswer(String answer) {
        this.answer = answer;
    }
    public String getAnswer() {
        return answer;
    }

    public Integer getType() {
        return type;
    }
    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getOrder() {
        return order;
    }
    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getValid() {
        return valid;
    }
    public void setValid(Integer valid) {
        this.valid = valid;
    }

    public void setIdRespostasAvaliacaoFisica(Integer idRespostasAvaliacaoFisica) {
        this.idRespostasAvaliacaoFisica = idRespostasAvaliacaoFisica;
    }

    public String getInputType() {
        return inputType;
    }
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Sorts ascending by order; for example, variables with order 3, 1 and 2 sort as 1, 2, 3. Both
     * objects need order set, because a null on either side makes Integer.compareTo throw
     * NullPointerException. No constructor sets order, so setOrder must be called before sorting.
     */
    @Override
    public int compareTo(@NonNull VariaveisAF variaveisAF) {
        return order.compareTo(variaveisAF.order);
    }
}
