/*
 * Holds one anamnesis question with its text, display order and a list of answer rows. The
 * Comparable ordering sorts questions by ascending order.
 */
package com.syrevan.PointFit.library;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class FichaAnamnese implements Comparable<FichaAnamnese> {
    public Integer idAnamnesePerguntas;
    public String pergunta;
    public Integer order;
    public ArrayList<FichaAnamneseRespostas> respostas;

    /**
     * respostas starts as an empty list that callers fill.
     */
    public FichaAnamnese(Integer idAnamnesePerguntas, String pergunta, Integer order) {
        this.idAnamnesePerguntas = idAnamnesePerguntas;
        this.pergunta = pergunta;
        this.respostas = new ArrayList<>();
        this.order = order;
    }

    /**
     * Sorts ascending. For example, order 2 against order 5 is negative, so Collections.sort
     * places the question with order 2 first.
     */
    @Override
    public int compareTo(@NonNull FichaAnamnese another) {
        // Equal orders compare as 0. A null order
        // throws on unboxing.
        return Integer.compare(order, another.order);
    }

    /**
     * One answer row, carrying its question type, anamnesis type, sex, ids, placeholder and answer
     * text.
     */
    public static class FichaAnamneseRespostas {
        public Integer fk_idTipoPergunta, fk_idTipoAnamnese, idAnamneseQuestionarioClientes, idAnamneseRespostas, sexo;
        public String placeHolder, resposta;

        public FichaAnamneseRespostas(Integer fk_idTipoPergunta, Integer fk_idTipoAnamnese, Integer sexo, Integer idAnamneseQuestionarioClientes, Integer idAnamneseRespostas, String placeHolder, String resposta) {
            this.fk_idTipoPergunta = fk_idTipoPergunta;
            this.fk_idTipoAnamnese = fk_idTipoAnamnese;
            this.sexo = sexo;
            this.idAnamneseQuestionarioClientes = idAnamneseQuestionarioClientes;
            this.idAnamneseRespostas = idAnamneseRespostas;
            this.placeHolder = placeHolder;
            this.resposta = resposta;
        }

        /**
         * Sets only the question type and answer. All other fields stay null.
         */
        public FichaAnamneseRespostas(Integer fk_idTipoPergunta, String resposta) {
            this.fk_idTipoPergunta = fk_idTipoPergunta;
            this.resposta = resposta;
        }
    }

}
