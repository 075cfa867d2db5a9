/*
 * States of a build; finalizar picks its notification by these.
 */
package com.vellenix.gerador

enum class BuildStatus { PARADO, RODANDO, PRONTO, ERRO }
